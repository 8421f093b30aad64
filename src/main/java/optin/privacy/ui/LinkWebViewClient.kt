package optin.privacy.ui

import android.content.Context
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ads.adapter.base.AdAdapter.AdBidderMapper

/**
 * Handles URL loading:
 *  - Opens valid URLs externally and returns true so WebView doesn't navigate internally.
 */
internal open class LinkWebViewClient(private val context: Context) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        // Only URLs that URLUtil accepts are opened outside the WebView.
        if (URLUtil.isValidUrl(url)) {
            AdBidderMapper.openLink(context, url)
        }
        // Always true, so the WebView never navigates itself; an invalid URL is simply dropped.
        return true
    }
}
