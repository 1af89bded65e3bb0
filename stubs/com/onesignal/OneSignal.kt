// Stand-in for the OneSignal push SDK, whose real set-up connects to its servers: it keeps what the
// app hands it and reaches no network.
package com.onesignal

import android.content.Context

object OneSignal {
    var context: Context? = null
        private set
    var appId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.context = context
        this.appId = appId
    }
}
