/*
 * Takes a SHA digest of each signing certificate of the installed package, Base64-encodes it and
 * compares it with an expected string read from a resource. It invokes the callback on mismatch.
 */
package com.melsavia.securitylib.modules

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import androidx.annotation.StringRes
import java.security.MessageDigest

class TamperProtectionModule(
    private val context: Context,
    @StringRes private val apkSignature: Int
) : SecurityModule {

    // Returns true when no signature of the installed package matches the expected one,
    // or when the signatures of the installed package cannot be read.
    @SuppressLint("PackageManagerGetSignatures")
    private fun checkAppSignature(appSignature: String): Boolean =
        try {
            // Starts as tampered, so a package with no signatures, or none matching, reports
            // tampering.
            var tampered = true
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            // The !! turns a null signatures array into an exception, which the catch below maps
            // to tampered.
            for (signature in packageInfo.signatures!!) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // The resource must hold exactly this encoded form of one certificate's digest,
                // because the comparison is plain string equality.
                val currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                if (appSignature == currentSignature) {
                    tampered = false
                }
            }
            tampered
        } catch (e: Exception) {
            true
        }

    override fun execute(callback: (() -> Unit)?) {
        // A true result means tampered, so the callback runs on a mismatch or a read failure.
        if (checkAppSignature(context.getString(apkSignature))) {
            callback?.invoke()
        }
    }
}
