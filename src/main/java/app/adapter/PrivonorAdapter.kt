package app.adapter

import ads.adapter.base.AdConfig2
import ads.adapter.base.BaseAdAdapter
import app.ads.MetadataRepository
import app.banner.BannerViewHandler
import app.banner.engine.BannerEngine
import app.cache.CacheableAdResponse
import app.executor.TaskExecutor

/**
 * The SDK's own adapter: it renders the SDK's own bids, banners in a BannerEngine WebView.
 */
internal class PrivonorAdapter(
    private val metadataRepository: MetadataRepository,
    private val executor: TaskExecutor,
    private val bannerEngine: BannerEngine,
    private val bannerViewHandler: BannerViewHandler,
) : BaseAdAdapter<AdConfig2>() {

    override fun isAvailable(): Boolean = true

    override fun validateResponse(cacheableAdResponse: CacheableAdResponse): Boolean =
        cacheableAdResponse.response.bid_response.adm.isNotBlank()

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val placementId = cacheableAdResponse.placementId
        metadataRepository.cacheAd(cacheableAdResponse)
        bannerEngine.getOrCreateWebView(placementId) { webView ->
            executor.submit {
                bannerViewHandler.setBannerView(placementId, webView)
                bannerViewHandler.showBannerView(placementId)
            }.get()
        }
        bannerEngine.loadData(cacheableAdResponse)
        loadedFlag.set(true)
        notifySuccess(cacheableAdResponse)
    }
}
