/*
 * Handles Vungle playback callbacks for one cached response and turns them into tracking events,
 * billing, cache clean-up and listener notifications through the adapter's repositories. Both a
 * full-screen end and an error remove the cache entry, keyed by placement id, type and request id.
 */
package app.adapter.vungle

import app.error.AdError
import app.cache.CacheableAdResponse
import app.adview.vast.tracking.TrackingEvent
import app.log.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException
import io.privonor.wave.api.shared.placement.v1.PlacementType

internal class VunglePlayListener(
  private val adapter: VungleAdapter,
  private val cacheableAdResponse: CacheableAdResponse
) : PlayAdCallback {

  override fun onAdClick(placementId: String?) {
    Logger.debug("onAdClick: $placementId")
    adapter.eventTrackingRepository.track(
      TrackingEvent("CLICKTRACKING"),
      cacheableAdResponse.response
    )
  }

  override fun onAdEnd(placementId: String?) {
    Logger.debug("onAdEnd: $placementId")
    // Banners get no CLOSE event, cache clear or dismissal here. For full-screen ads the order is:
    // track the close, clear the cached entry, then notify dismissal.
    if (cacheableAdResponse.response.placement.type != PlacementType.BANNER) {
      adapter.eventTrackingRepository.track(TrackingEvent("CLOSE"), cacheableAdResponse.response)
      adapter.metadataRepository.clearCachedAd(
        cacheableAdResponse.placementId,
        cacheableAdResponse.response.placement.type,
        cacheableAdResponse.requestId
      )
      adapter.notifyRepository.notifyAdDismissed(cacheableAdResponse.response)
    }
  }

  override fun onError(placementId: String?, e: VungleException?) {
    Logger.error("onError: ${e?.localizedMessage}", e)

    // The same error is reported with Vungle fields from toErrorMap, then wrapped once more for
    // listeners, and the cached ad is cleared last.
    val showError = AdError("Unable to show Ad", e)

    adapter.sentryReport.report(
      tag = "ERROR_SHOW_AD_BY_ADAPTER",
      error = showError,
      response = cacheableAdResponse.response,
      otherData = adapter.toErrorMap(e)
    )

    adapter.notifyRepository.notifyAdError(
      AdError(
        "Unable to show Ad",
        showError
      ),
      cacheableAdResponse.response.placement.type,
      cacheableAdResponse.placementId
    )

    adapter.metadataRepository.clearCachedAd(
      placementId = cacheableAdResponse.placementId,
      placementType = cacheableAdResponse.response.placement.type,
      requestId = cacheableAdResponse.requestId
    )
  }

  /**
   * Close handling lives in the single-argument onAdEnd; these callbacks are left empty.
   */
  override fun onAdEnd(placementId: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {}
  override fun onAdStart(placementId: String?) {}
  override fun onAdRewarded(placementId: String?) {
    Logger.debug("VungleInterstitialListener#onAdRewarded: $placementId")
    // Only VIDEO_REWARDED placements pay out, using the placement's configured amount, which is
    // null if no reward is set.
    if (cacheableAdResponse.response.placement.type == PlacementType.VIDEO_REWARDED) {
      val reward = cacheableAdResponse.response.placement.reward
      adapter.notifyRepository.notifyRewarded(reward?.amount)
      adapter.eventTrackingRepository.track(
        TrackingEvent("REWARD_DELIVERED"),
        cacheableAdResponse.response
      )
    }
  }

  override fun onAdLeftApplication(placementId: String?) {
    Logger.debug("VungleInterstitialListener#onAdLeftApplication: $placementId")
  }

  override fun creativeId(placementId: String?) {}
  override fun onAdViewed(placementId: String?) {
    // The impression is recorded in this order: marked shown in the cache, billed, announced as
    // shown, and tracked as START. Impression data is then built and delivered.
    adapter.metadataRepository.markAdShown(
      placementId = cacheableAdResponse.placementId,
      requestId = cacheableAdResponse.requestId,
      type = cacheableAdResponse.response.placement.type
    )
    adapter.billingRepository.billImpression(cacheableAdResponse.response)
    adapter.notifyRepository.notifyAdShown(cacheableAdResponse.response)
    adapter.eventTrackingRepository.track(TrackingEvent("START"), cacheableAdResponse.response)
    val impression = adapter.metadataRepository.getImpressionData(cacheableAdResponse.response)
    adapter.notifyRepository.notifyImpression(impression)
  }
}
