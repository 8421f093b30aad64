package optin.privacy.ui

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class SilentChromeClient : WebChromeClient() {

    /**
     * Returning true marks the alert as handled without showing it; the JsResult is confirmed so
     * the page's script goes on.
     */
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        result?.confirm()
        return true
    }
}
