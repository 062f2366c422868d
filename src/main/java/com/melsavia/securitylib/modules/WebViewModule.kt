/*
 * Turns off JavaScript, plugins, file access, file-URL cross-origin access and geolocation in the
 * settings of the given WebView only.
 */
package com.melsavia.securitylib.modules

import android.webkit.WebSettings
import android.webkit.WebView

class WebViewModule {
    fun disableRiskySettings(webView: WebView) {
        webView.settings.javaScriptEnabled = false
        webView.settings.pluginState = WebSettings.PluginState.OFF
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.setGeolocationEnabled(false)
    }
}
