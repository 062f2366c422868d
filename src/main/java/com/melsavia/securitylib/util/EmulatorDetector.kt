/*
 * Looks for emulator signs synchronously and reports one Boolean to a listener. Instances come
 * only from with(), and the Context they hold is used only for the telephony lookup. The three
 * checks form a short-circuiting chain: Build fields first, then file probes, then the system
 * service. Once one matches, the later ones are skipped.
 */
package com.melsavia.securitylib.util

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.io.File

/**
 * Tells whether the app runs in an emulator from the signs that the common Android emulators
 * leave: their Build values, their qemu files and the stock emulator's network operator name.
 * Any one sign is enough.
 */
class EmulatorDetector private constructor(private val context: Context) {

    interface OnEmulatorDetectorListener {
        fun onResult(isEmulator: Boolean)
    }

    companion object {
        /**
         * Matched exactly against Build.PRODUCT; newer sdk_gphone products are caught by the
         * separate prefix test instead.
         */
        private val EMULATOR_PRODUCTS = setOf("sdk", "google_sdk", "sdk_x86", "vbox86p")
        /**
         * Set membership is an exact match, so "ranchu" counts but a longer value such as
         * "ranchu64" would not.
         */
        private val EMULATOR_HARDWARE = setOf("goldfish", "ranchu", "vbox86")
        private val QEMU_FILES = listOf("/dev/socket/qemud", "/dev/qemu_pipe")
        /**
         * Compared by equality with the operator name, so an empty name or one with different case
         * does not count.
         */
        private const val EMULATOR_OPERATOR = "Android"

        fun with(context: Context) = EmulatorDetector(context)
    }

    /**
     * Calls the listener once, before returning.
     */
    fun detect(listener: OnEmulatorDetectorListener) {
        listener.onResult(hasEmulatorBuild() || hasQemuFiles() || hasEmulatorOperator())
    }

    /**
     * Mixes prefix, substring and exact tests. The brand and device test counts only when both
     * start with "generic": BRAND "generic" with DEVICE "flo" is no match.
     */
    private fun hasEmulatorBuild(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT in EMULATOR_PRODUCTS || Build.PRODUCT.startsWith("sdk_gphone") ||
            Build.HARDWARE in EMULATOR_HARDWARE

    /**
     * True as soon as either path exists, checked in list order.
     */
    private fun hasQemuFiles(): Boolean = QEMU_FILES.any { File(it).exists() }

    private fun hasEmulatorOperator(): Boolean {
        // The as? cast yields null when no TelephonyManager comes back, and the null-safe
        // comparison below then gives false instead of throwing.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephony?.networkOperatorName == EMULATOR_OPERATOR
    }
}
