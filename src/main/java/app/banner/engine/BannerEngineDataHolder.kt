/*
 * Pairs a placement's WebView with the response loaded into it, which stays null until loadData
 * runs.
 */
package app.banner.engine

import app.cache.CacheableAdResponse
import android.webkit.WebView

internal data class BannerEngineDataHolder(
    val placementId: String,
    val webView: WebView,
    var cacheableAdResponse: CacheableAdResponse?
)
