/*
 * Invokes the callback when the app is built debuggable or a debugger is connected; either
 * condition alone is enough, and with a null callback nothing happens.
 */
package com.melsavia.securitylib.modules

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug

class DebugModule(private val context: Context) : SecurityModule {
    override fun execute(callback: (() -> Unit)?) {
        val isDebuggable = context.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE != 0

        val isDebuggerAttached: Boolean = Debug.isDebuggerConnected()

        if (isDebuggable || isDebuggerAttached) {
            callback?.invoke()
        }
    }
}
