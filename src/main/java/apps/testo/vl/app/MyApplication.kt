package apps.testo.vl.app

private const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
