package app.ad.sdk.presentation.model.web

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * What a creative's page does in its WebView; the MraidEngine's WebView client hands its calls on.
 */
interface WebClientCallbacks {
    fun onPageFinished(webView: WebView?, url: String?)
    fun shouldInterceptRequest(webView: WebView?, request: WebResourceRequest?): WebResourceResponse?
    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
    fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?)
    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean

    /** Gives the WebView the chrome client for the shown page (none: the default one). */
    fun attach(webView: WebView?, chromeClient: WebChromeClient?) {
        webView?.webChromeClient = chromeClient
    }
}
