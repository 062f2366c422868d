/*
 * Contract for one security step, run through execute with an optional callback.
 */
package com.melsavia.securitylib.modules

interface SecurityModule {
    fun execute(callback: (() -> Unit)? = null)
}
