/*
 * Invokes the callback when the app's installer package is not in a trusted set that starts with
 * two store installers. Vendors added later only affect execute calls made after them.
 */
package com.melsavia.securitylib.modules

import android.content.Context

class ApkModule(private val context: Context) : SecurityModule {

    companion object {
        private const val PLAY_STORE_APP_ID = "com.android.vending"
        private const val AMAZON_STORE_APP_ID = "com.amazon.venezia"
    }

    private val trustedVendors = mutableSetOf(PLAY_STORE_APP_ID, AMAZON_STORE_APP_ID)

    fun addTrustedApkVendor(packageName: String) {
        trustedVendors.add(packageName)
    }

    override fun execute(callback: (() -> Unit)?) {
        val installer: String? =
            context.packageManager.getInstallerPackageName(context.packageName)

        // A missing installer counts as untrusted, so the callback runs.
        if (installer == null || !trustedVendors.contains(installer)) {
            callback?.invoke()
        }
    }
}
