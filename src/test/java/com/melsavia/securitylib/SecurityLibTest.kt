/*
 * Robolectric tests for SecurityLib that run each check with a counting callback, where a nonzero
 * count means the check flagged something. The tests change shared state in place: installer name,
 * package signatures, Build fields, SDK_INT and JCA providers. They put that state back wherever
 * later assertions or tests would see it. Build and SDK values are swapped through ShadowBuild and
 * ReflectionHelpers.
 */
package com.melsavia.securitylib

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.content.pm.Signature
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SecurityLibTest {

    private val context = RuntimeEnvironment.getApplication()
    private val lib = SecurityLib(context)

    /** How often the callback that [check] is handed fires. */
    private fun fired(check: (() -> Unit) -> Unit): Int {
        var calls = 0
        // The lambda passed as the callback bumps the local counter, so a check that fires twice
        // returns 2.
        check { calls++ }
        return calls
    }

    @Test
    fun checkApkSourceTrustsOnlyKnownStores() {
        // Before any installer is set, the check fires once.
        assertEquals(1, fired { lib.checkApkSource(it) })
        // Pairs each installer name with the expected count: the two store packages give 0 and any
        // other name gives 1.
        for ((installer, calls) in listOf("com.android.vending" to 0, "com.amazon.venezia" to 0, "org.other.store" to 1)) {
            context.packageManager.setInstallerPackageName(context.packageName, installer)
            assertEquals(installer, calls, fired { lib.checkApkSource(it) })
        }
        // The extra argument allows another installer, so the last one set, org.other.store, now
        // passes.
        assertEquals(0, fired { lib.checkApkSource(it, "org.other.store") })
        // Still 0 without the argument, so the added installer stays allowed on later calls.
        assertEquals(0, fired { lib.checkApkSource(it) })
    }

    @Test
    fun checkApkSignatureComparesTheDigest() {
        val signature = Signature(byteArrayOf(1, 2, 3))
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // Base64 of the SHA digest of the signature bytes, plus a trailing newline; this is the
        // form the resource string must match.
        val expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(signature.toByteArray())) + "\n"
        // Builds a SecurityLib whose resources return the given string for id 42 and fail the test
        // for any other id.
        fun app(string: String) = SecurityLib(object : ContextWrapper(context) {
            override fun getResources() = object : Resources(assets, context.resources.displayMetrics, null) {
                override fun getString(id: Int) = string.also { assertEquals(42, id) }
            }
        })
        packageInfo.signatures = arrayOf(signature)
        assertEquals(0, fired { app(expected).checkApkSignature(42, it) })
        assertEquals(1, fired { app("other\n").checkApkSignature(42, it) })
        // With no signatures, the check fires even though the resource string matches.
        packageInfo.signatures = null
        assertEquals(1, fired { app(expected).checkApkSignature(42, it) })
    }

    @Test
    fun checkIsDebugFollowsTheDebuggableFlag() {
        // Assigning replaces all flags, so only the debuggable bit is set.
        context.applicationInfo.flags = FLAG_DEBUGGABLE
        assertEquals(1, fired { lib.checkIsDebug(it) })
        context.applicationInfo.flags = 0
        assertEquals(0, fired { lib.checkIsDebug(it) })
    }

    @Test
    fun checkTimberWithoutTimberLogsAndCallsBack() {
        assertEquals(1, fired { lib.checkTimber(it) })
        // Exactly one entry is logged under the SecurityLib tag, with this text.
        assertEquals("No timber use found. Please consider using it.", ShadowLog.getLogsForTag("SecurityLib").single().msg)
    }

    @Test
    fun checkEmulatorFindsEachKindOfSign() {
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        // Saves the original Build values so each sign can be undone before the next one is tried.
        val (fingerprint, hardware, manufacturer) = listOf(Build.FINGERPRINT, Build.HARDWARE, Build.MANUFACTURER)
        // Baseline: the default test environment shows no emulator sign.
        assertEquals(0, fired { lib.checkEmulator(it) })
        // Each pair sets one sign and then restores it, so every pass exercises exactly one
        // detector path.
        for ((set, putBack) in listOf(
            { ShadowBuild.setFingerprint("generic/sdk/generic") } to { ShadowBuild.setFingerprint(fingerprint) },
            { ShadowBuild.setHardware("ranchu") } to { ShadowBuild.setHardware(hardware) },
            { ShadowBuild.setManufacturer("Genymotion") } to { ShadowBuild.setManufacturer(manufacturer) },
            { telephony.setNetworkOperatorName("Android") } to { telephony.setNetworkOperatorName("") },
        )) {
            set()
            assertEquals(1, fired { lib.checkEmulator(it) })
            putBack()
        }
    }

    @Test
    fun setWindowFlagSecureKeepsOtherFlags() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.window.addFlags(FLAG_KEEP_SCREEN_ON)
        lib.setWindowFlagSecure(activity)
        // Masks down to the two bits so that other window flags do not affect the comparison.
        assertEquals(FLAG_SECURE or FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and (FLAG_SECURE or FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun disableRiskyWebViewSettingsSwitchesThemOff() {
        val webView = WebView(context)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        lib.disableRiskyWebViewSettings(webView)
        assertFalse(settings.javaScriptEnabled || settings.allowFileAccess || settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.PluginState.OFF, settings.pluginState)
    }

    /**
     * Runs block with SDK_INT faked to sdk and restores the saved value even if block throws.
     */
    private fun atSdk(sdk: Int, block: () -> Unit) {
        val saved = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
        }
    }

    @Test
    fun usePrngFixChangesNothingOnCurrentSdk() {
        // On the test's own SDK the fix must leave the provider list as it was, order included.
        val providers = Security.getProviders().toList()
        lib.usePrngFix()
        assertEquals(providers, Security.getProviders().toList())
    }

    @Test
    fun usePrngFixInstallsUrandomProviderOnceOnOldSdk() = atSdk(15) {
        val count = Security.getProviders().size
        // Calling twice must still add just one provider.
        lib.usePrngFix().usePrngFix()
        val provider = Security.getProviders()[0]
        try {
            assertEquals(count + 1, Security.getProviders().size)
            // A default SecureRandom and SHA1PRNG both resolve to the new first provider.
            assertEquals(provider, SecureRandom().provider)
            val random = SecureRandom.getInstance("SHA1PRNG")
            assertEquals(provider, random.provider)
            // Two seeds differing shows that real bytes are read.
            assertNotEquals(random.generateSeed(16).toList(), random.generateSeed(16).toList())
        } finally {
            // Removing the provider restores the global list for later tests.
            Security.removeProvider(provider.name)
        }
    }

    @Test
    fun usePrngFixFailsWithoutNativeCryptoToSeed() = atSdk(18) {
        // At API 18 the seeding step runs, and the NativeCrypto lookup fails in the test JVM, so a
        // SecurityException comes out.
        assertThrows(SecurityException::class.java) { lib.usePrngFix() }
    }
}
