/*
 * Treats Timber as present when its class loads; if loading fails, it logs an error and invokes
 * the callback.
 */
package com.melsavia.securitylib.modules

import android.util.Log
import com.melsavia.securitylib.SecurityLib.Companion.TAG

class LogsModule : SecurityModule {
    override fun execute(callback: (() -> Unit)?) {
        try {
            Class.forName("timber.log.Timber")
        } catch (ex: Exception) {
            Log.e(TAG, "No timber use found. Please consider using it.")
            callback?.invoke()
        }
    }
}
