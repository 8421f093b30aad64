/*
 * Ties a banner WebView back to BannerEngine: a finished page triggers start tracking for the
 * placement, and every navigation is sent to openUrl rather than loaded inside the WebView.
 */
package app.banner.engine

import app.log.Logger
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BannerWebViewClient(
    private val placementId: String, private val bannerEngine: BannerEngine
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val loadedUrl = url.orEmpty()
        // Tracking runs only once loadData has stored a response for this placement.
        bannerEngine.engines[placementId]?.cacheableAdResponse?.let { response ->
            val trackingUrl = response.response.bid_response.ext?.privonor_ext?.view_url ?: loadedUrl
            Logger.debug("BannerEngine#onPageFinishLoading: $loadedUrl")
            bannerEngine.bannerAction.trackStart(trackingUrl, response.response)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?, request: WebResourceRequest?
    ): Boolean {
        bannerEngine.openUrl(
            placementId, request?.url?.toString().orEmpty()
        )

        // Returning true stops the WebView from navigating itself; even an empty URL is still
        // handed to openUrl.
        return true
    }
}
