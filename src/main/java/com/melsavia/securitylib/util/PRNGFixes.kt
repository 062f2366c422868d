/*
 * Applies two process-wide changes on old Android versions. First it seeds the platform OpenSSL
 * random generator through reflection, then it puts a /dev/urandom backed SecureRandom provider
 * first in the JCA provider list. A failure in the seeding step throws before the provider step
 * runs. Each step checks SDK_INT itself, so apply() may be called on any version and more than
 * once.
 */
package com.melsavia.securitylib.util

import android.os.Build
import android.os.Process
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.Provider
import java.security.SecureRandomSpi
import java.security.Security

/**
 * Fixes for the weak default pseudo-random number generator of Android 4.1 to 4.3 (API 16 to 18).
 * Later versions need no fix, and apply() changes nothing there.
 */
object PRNGFixes {

    private const val URANDOM = "/dev/urandom"
    /**
     * Byte count that RAND_load_file is asked to read; any other count it returns is treated as a
     * failure.
     */
    private const val URANDOM_BYTES = 1024

    /**
     * Throws SecurityException when the fixes cannot be applied.
     */
    fun apply() {
        applyOpenSslFix()
        installLinuxPrngSecureRandom()
    }

    /**
     * Seeds OpenSSL's PRNG with fresh data, on API 16 to 18.
     */
    private fun applyOpenSslFix() {
        // The range is inclusive, so API 16, 17 and 18 go on while 15 and 19 return at once.
        if (Build.VERSION.SDK_INT !in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.JELLY_BEAN_MR2) return
        try {
            val nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
            // Mixes wall-clock time, a monotonic counter, the process id and the build
            // fingerprint, so each process feeds in different seed material.
            val seed = "${System.currentTimeMillis()}${System.nanoTime()}${Process.myPid()}${Build.FINGERPRINT}"
            nativeCrypto.getMethod("RAND_seed", ByteArray::class.java).invoke(null, seed.toByteArray())
            val loaded = nativeCrypto
                .getMethod("RAND_load_file", String::class.java, Long::class.javaPrimitiveType)
                .invoke(null, URANDOM, URANDOM_BYTES.toLong()) as Int
            if (loaded != URANDOM_BYTES) throw IOException("RAND_load_file read $loaded bytes")
        } catch (e: Exception) {
            throw SecurityException("Failed to seed OpenSSL PRNG", e)
        }
    }

    /**
     * Makes the /dev/urandom backed provider the top one for SecureRandom, on API 18 and lower.
     */
    private fun installLinuxPrngSecureRandom() {
        // Unlike the OpenSSL step this has no lower bound, so API 15 and below also get the
        // provider.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) return
        // Only the first slot is checked, so a second call when the provider is already on top
        // changes nothing.
        if (Security.getProviders().firstOrNull() !is LinuxPrngSecureRandomProvider) {
            // Position 1 is the highest priority in java.security.Security, so a plain new
            // SecureRandom() picks this provider.
            Security.insertProviderAt(LinuxPrngSecureRandomProvider(), 1)
        }
    }

    class LinuxPrngSecureRandomProvider : Provider("LinuxPRNG", 1.0, "SHA1PRNG from $URANDOM") {
        init {
            // Maps SHA1PRNG to the engine class by name, so SecureRandom.getInstance("SHA1PRNG")
            // returns a /dev/urandom reader.
            put("SecureRandom.SHA1PRNG", LinuxPrngSecureRandom::class.java.name)
        }
    }

    /**
     * Reads its bytes from /dev/urandom and writes there any seed that it is given.
     */
    class LinuxPrngSecureRandom : SecureRandomSpi() {
        override fun engineSetSeed(seed: ByteArray) {
            // Writing to /dev/urandom mixes the bytes into the kernel pool; a stream is opened and
            // closed on each call.
            FileOutputStream(URANDOM).use { it.write(seed) }
        }

        override fun engineNextBytes(bytes: ByteArray) {
            // readFully fills the whole array or throws EOFException, so no partly filled buffer
            // is returned.
            DataInputStream(FileInputStream(URANDOM)).use { it.readFully(bytes) }
        }

        /**
         * Seeds come from the same /dev/urandom read as ordinary output.
         */
        override fun engineGenerateSeed(numBytes: Int): ByteArray = ByteArray(numBytes).also { engineNextBytes(it) }
    }
}
