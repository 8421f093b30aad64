/*
 * Handles the outcome of reloading one cached banner response. Success hands that response to the
 * manager's clearAndCache. Failure removes the placement's view, deletes the cached ad for the
 * response's request id, and reports UNABLE_TO_LOAD_AD with the response attached.
 */
package app.banner

import ads.adapter.base.AdAdapter.AdBidderMapper
import app.cache.CacheableAdResponse
import app.error.AdError
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults

internal class ReloadResultHandler(
    private val bannerManager: BannerAdHandler,
    private val banner: CacheableAdResponse,
    private val placementId: String
) : (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit {

    override fun invoke(placementType: PlacementType, results: PrivonorResults<CacheableAdResponse>) {
        when (results) {
            is PrivonorResults.Success -> {
                bannerManager.clearAndCache(banner)
            }

            is PrivonorResults.Fail -> {
                // This call blocks until the executor has reset or dropped the holder, so the view
                // is gone before the cache entry is cleared.
                bannerManager.bannerViewHandler.removeBannerView(placementId)
                // The entry is cleared as BANNER whatever placement type was passed in.
                bannerManager.metadataRepository
                    .clearCachedAd(placementId, PlacementType.BANNER, banner.requestId)
                AdBidderMapper.reportError(
                    bannerManager.sentryReport,
                    "UNABLE_TO_LOAD_AD",
                    AdError("Saved Banner were unable to reload"),
                    banner.response
                )
            }
        }
    }

}
