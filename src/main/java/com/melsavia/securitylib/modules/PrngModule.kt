/*
 * Applies PRNGFixes on execute and ignores the callback entirely.
 */
package com.melsavia.securitylib.modules

import com.melsavia.securitylib.util.PRNGFixes

class PrngModule : SecurityModule {
    override fun execute(callback: (() -> Unit)?) {
        PRNGFixes.apply()
    }
}
