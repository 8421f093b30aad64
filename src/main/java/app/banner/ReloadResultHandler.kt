package app.banner

import ads.adapter.base.AdBidderMapper
import app.cache.CacheableAdResponse
import app.error.AdError
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults

/**
 * Handles the result of reloading a saved banner. If the reload fails, the view is removed and the
 * metadata invalidated before reporting, so that banner is not shown or reused.
 */
internal class ReloadResultHandler(
    private val bannerManager: BannerAdHandler,
    private val banner: CacheableAdResponse,
    private val placementId: String
) : (PlacementType, PrivonorResults) -> Unit {

    override fun invoke(placementType: PlacementType, results: PrivonorResults) {
        when (results) {
            is PrivonorResults.Success -> {
                bannerManager.clearAndCache(banner)
            }

            is PrivonorResults.Fail -> {
                bannerManager.bannerViewHandler.removeBannerView(placementId)
                bannerManager.metadata
                    .invalidate(placementId, PlacementType.BANNER, banner.adResponse)
                AdBidderMapper.report(
                    bannerManager.sentryReport,
                    "UNABLE_TO_LOAD_AD",
                    AdError("Saved Banner were unable to reload"),
                    banner.reportData
                )
            }
        }
    }

}
