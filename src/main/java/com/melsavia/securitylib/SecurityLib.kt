package com.melsavia.securitylib

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import androidx.annotation.StringRes
import com.melsavia.securitylib.modules.ApkModule
import com.melsavia.securitylib.modules.DebugModule
import com.melsavia.securitylib.modules.EmulatorModule
import com.melsavia.securitylib.modules.LogsModule
import com.melsavia.securitylib.modules.PrngModule
import com.melsavia.securitylib.modules.TamperProtectionModule
import com.melsavia.securitylib.modules.WebViewModule
import com.melsavia.securitylib.modules.WindowModule

/**
 * Facade over the security modules. Each check runs as soon as it is called, invokes its callback
 * only when the check fails, and returns this instance so calls can be chained.
 */
class SecurityLib(
    private val context: Context
) {

    /**
     * TAG is also used by LogsModule for its log line.
     */
    companion object {
        const val TAG = "SecurityLib"
    }

    /**
     * Modules are created once per instance, so vendors added through checkApkSource stay trusted
     * for later calls on the same instance.
     */
    private val apkModule = ApkModule(context)
    private val emulatorModule = EmulatorModule(context)
    private val debugModule = DebugModule(context)
    private val logsModule = LogsModule()
    private val prngModule = PrngModule()
    private val webViewModule = WebViewModule()
    private val windowModule = WindowModule()

    /**
     * A module to check if apk comes from Google Play or Amazon Store.
     * Additional apk sources can be passed if any other store is used.
     */
    fun checkApkSource(callback: () -> Unit, vararg extraTrustedSources: String): SecurityLib = apply {
        // Extra sources are added before the check so they count for this call.
        extraTrustedSources.forEach { apkModule.addTrustedApkVendor(it) }
        apkModule.execute(callback)
    }

    /**
     * A module to check if App runs in real device - not in emulator.
     */
    fun checkEmulator(callback: () -> Unit): SecurityLib = apply {
        emulatorModule.execute(callback)
    }

    /**
     * A module to check if Timber is used.
     */
    fun checkTimber(callback: (() -> Unit)? = null): SecurityLib = apply {
        logsModule.execute(callback)
    }

    /**
     * A module used to apply PRNG (Pseudo Random Number Generator) fixes.
     */
    fun usePrngFix(): SecurityLib = apply {
        prngModule.execute()
    }

    /**
     * Check if app has a signature of an original apk.
     */
    fun checkApkSignature(@StringRes apkSignature: Int, callback: () -> Unit): SecurityLib = apply {
        // A new module is built per call because the expected signature resource can differ
        // between calls.
        TamperProtectionModule(context, apkSignature).execute(callback)
    }

    /**
     * Check if app is debuggable or has a debugger attached.
     */
    fun checkIsDebug(callback: (() -> Unit)? = null): SecurityLib = apply {
        debugModule.execute(callback)
    }

    /**
     * A module to add [WindowManager.LayoutParams.FLAG_SECURE] flag to our screens,
     * which disables screenshotting, video and screen mirroring.
     */
    fun setWindowFlagSecure(activity: Activity): SecurityLib = apply {
        windowModule.setWindowFlagSecure(activity)
    }

    /**
     * A module to disable vast majority of less safe WebView settings.
     */
    fun disableRiskyWebViewSettings(webView: WebView): SecurityLib = apply {
        webViewModule.disableRiskySettings(webView)
    }
}
