package optin.privacy.ui

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class SilentChromeClient : WebChromeClient() {

    /**
     * Returning true marks the alert as handled without showing it; the JsResult is never
     * confirmed or cancelled.
     */
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = true
}
