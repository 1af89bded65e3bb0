/*
 * Starts the OneSignal SDK once per process, when Android creates the application, using the app
 * ID constant.
 */
package apps.testo.vl.app

import android.app.Application
import com.onesignal.OneSignal

private const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID)
    }
}
