/*
 * Relays Pangle rewarded-video callbacks for one cached ad response to PangleAdapter, and handles
 * a verified reward itself by notifying listeners and tracking delivery. Close, show, click, skip,
 * completion and video errors are forwarded unchanged, each carrying the same response.
 */
package ads.pangle.adapter

import app.cache.CacheableAdResponse
import app.adview.vast.tracking.TrackingEvent
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import io.privonor.wave.api.shared.placement.v1.PlacementType

internal class PangleRewardListener(
  private val adapter: PangleAdapter,
  private val cacheableAdResponse: CacheableAdResponse
) : TTRewardVideoAd.RewardAdInteractionListener {

  override fun onAdClose() {
    adapter.onAdClosed(cacheableAdResponse)
  }

  override fun onAdShow() {
    adapter.onAdShown(cacheableAdResponse)
  }

  override fun onAdVideoBarClick() {
    adapter.trackClick(cacheableAdResponse)
  }

  override fun onRewardVerify(
    rewardVerify: Boolean,
    rewardAmount: Int,
    rewardName: String?,
    code: Int,
    message: String?
  ) {
    // A reward pays out only when it is verified and the placement is VIDEO_REWARDED. The amount
    // comes from the placement's configured reward, not from rewardAmount, and is null when no
    // reward is set. rewardName, code and message are unused.
    if (rewardVerify) {
      if (cacheableAdResponse.response.placement.type == PlacementType.VIDEO_REWARDED) {
        val reward = cacheableAdResponse.response.placement.reward
        adapter.notifyRepository.notifyRewarded(reward?.amount)
        adapter.eventTrackingRepository.track(
          TrackingEvent("REWARD_DELIVERED"),
          cacheableAdResponse.response
        )
      }
    }
  }

  override fun onSkippedVideo() {
    adapter.trackSkip(cacheableAdResponse)
  }

  override fun onVideoComplete() {
    adapter.onAdCompleted(cacheableAdResponse)
  }

  override fun onVideoError() {
    adapter.handleShowError(cacheableAdResponse)
  }
}
