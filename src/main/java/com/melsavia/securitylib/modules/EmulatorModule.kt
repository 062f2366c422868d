/*
 * Hands emulator detection to an EmulatorDetector built once from the context. It invokes the
 * callback only when the listener receives a true result; a false result does nothing.
 */
package com.melsavia.securitylib.modules

import android.content.Context
import com.melsavia.securitylib.util.EmulatorDetector

class EmulatorModule(private val context: Context) : SecurityModule {

    private val emulatorDetector = EmulatorDetector.with(context)

    override fun execute(callback: (() -> Unit)?) {
        emulatorDetector.detect(object : EmulatorDetector.OnEmulatorDetectorListener {
            override fun onResult(isEmulator: Boolean) {
                if (isEmulator) {
                    callback?.invoke()
                }
            }
        })
    }
}
