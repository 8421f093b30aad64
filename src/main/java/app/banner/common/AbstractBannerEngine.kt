package app.banner.common

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * What a banner engine builds its banners' WebViews with.
 */
abstract class AbstractBannerEngine {

    @SuppressLint("SetJavaScriptEnabled")
    fun Context.buildWebView(client: WebViewClient): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        webViewClient = client
    }
}
