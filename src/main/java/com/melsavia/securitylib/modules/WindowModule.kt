/*
 * Sets FLAG_SECURE on the activity's window; using the flag as its own mask leaves other window
 * flags unchanged.
 */
package com.melsavia.securitylib.modules

import android.app.Activity
import android.view.WindowManager

class WindowModule {
    fun setWindowFlagSecure(activity: Activity) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}
