package app.adapter.vungle

import app.cache.CacheableAdResponse
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

/**
 * Ends a Vungle load: a loaded ad is cached, a banner (loaded with [bannerAdConfig]) is mounted, and
 * the ad is reported to the load's callback; an error goes through the adapter's load-error handling.
 */
internal class VungleLoadListener(
    private val adapter: VungleAdapter,
    private val cacheableAdResponse: CacheableAdResponse,
    private val bannerAdConfig: BannerAdConfig? = null,
) : LoadAdCallback {

    override fun onAdLoad(placementId: String?) {
        adapter.metadataRepository.cacheAd(cacheableAdResponse)
        bannerAdConfig?.let { adapter.attachBanner(cacheableAdResponse, it) }
        adapter.notifySuccess(cacheableAdResponse)
    }

    override fun onError(placementId: String?, exception: VungleException?) {
        adapter.handleLoadError(cacheableAdResponse, exception)
    }
}
