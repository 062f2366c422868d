/*
 * Counterpart to the no-Timber case in SecurityLibTest: with Timber present, checkTimber must
 * never invoke its callback, so the count stays 0.
 */
package com.melsavia.securitylib

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs alone, in the surefire execution that puts Timber on the class path. */
@RunWith(RobolectricTestRunner::class)
class TimberTest {
    @Test
    fun checkTimberWithTimberDoesNotCallBack() {
        var calls = 0
        SecurityLib(RuntimeEnvironment.getApplication()).checkTimber { calls++ }
        assertEquals(0, calls)
    }
}
