/*
 * Routes ad lifecycle events to the publisher listeners that are registered: one interstitial
 * listener, one rewarded listener, banner listeners keyed by placement id, and a set of impression
 * listeners. The shown, banner-loaded, dismissed and error notifications go through the
 * TaskExecutor. The companion dispatch functions then choose the listener by placement type:
 * banners use the per-placement map, and the video types use the show listeners. Rewards and
 * impressions are delivered directly on the calling thread. When no listener matches, the event is
 * dropped without notice.
 */
package app.ads

import app.executor.TaskExecutor
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.concurrent.ConcurrentHashMap

internal class AdListenerDispatcher(private val executor: TaskExecutor) {
    internal var interstitialListener: PrivonorAdShowListener? = null
    internal var rewardedListener: PrivonorRewardedAdShowListener? = null
    /**
     * The map is created only on first access through _bannerListeners. A ConcurrentHashMap lets
     * executor tasks read it while other threads register or remove banner listeners.
     */
    private val bannerListeners = lazy { ConcurrentHashMap<String, PrivonorBannerAdListener>() }
    /**
     * A plain insertion-ordered set, iterated directly by notifyImpression.
     */
    internal val impressionListeners: MutableSet<PrivonorImpressionDataListener> = mutableSetOf()
    internal val _bannerListeners get() = bannerListeners.value
    /**
     * Each notify method only schedules work and returns whatever executor.execute returns. The
     * listener callback runs later, on the executor's thread.
     */
    fun notifyAdShown(
        adResponse: RequestAdResponse
    ) = executor.execute { dispatchAdShown(adResponse, this) }

    fun notifyBannerLoaded(
            placementId: String,
    ) = executor.execute { dispatchBannerLoaded(this, placementId) }

    fun notifyAdDismissed(
        adResponse: RequestAdResponse
    ) = executor.execute { dispatchAdDismissed(adResponse, this) }

    /**
     * done is called inside the executor task after the listener call, even when no listener is
     * registered for the type or placement.
     */
    fun notifyAdError(
            exception: Exception,
            type: PlacementType,
            placementId: String?,
            done: () -> Unit = {},
    ) = executor.execute { dispatchAdError(type, this, placementId, exception, done) }

    /**
     * Runs synchronously, unlike the notify methods above. A null reward is passed on as 0.0.
     */
    fun notifyRewarded(reward: Float?) =
            rewardedListener?.onAdRewarded(reward ?: 0.0F)

    /**
     * Banners have no PrivonorAdShowListener. Use getBannerListener for them.
     */
    fun getListener(type: PlacementType): PrivonorAdShowListener? =
        when(type) {
            PlacementType.VIDEO_INTERSTITIAL -> interstitialListener
            PlacementType.VIDEO_REWARDED -> rewardedListener
            PlacementType.BANNER -> null
    }
    fun getBannerListener(placementId: String): PrivonorBannerAdListener? = _bannerListeners[placementId]
    /**
     * For the video types the single slot is cleared and placementId is ignored. For BANNER, only
     * the entry stored under that id is removed.
     */
    fun removeListener(type: PlacementType, placementId: String?) {
        when(type) {
            PlacementType.VIDEO_INTERSTITIAL -> interstitialListener = null
            PlacementType.VIDEO_REWARDED -> rewardedListener = null
            PlacementType.BANNER -> _bannerListeners.remove(placementId)
            else -> null
        }
    }

    /**
     * Called synchronously on the caller's thread, once per registered listener, in insertion
     * order.
     */
    fun notifyImpression(impression: PrivonorAdImpression) {
        impressionListeners.forEach { it.onImpression(impression) }
    }

    companion object {
        fun dispatchBannerLoaded(
            dispatcher: AdListenerDispatcher,
            placementId: String,
        ) {
            val listener = dispatcher.getBannerListener(placementId)
            listener?.onBannerAdLoaded()
        }
        fun dispatchAdShown(adResponse: RequestAdResponse, dispatcher: AdListenerDispatcher) {
            // For example, VIDEO_REWARDED calls onShow on rewardedListener, while BANNER calls
            // onBannerAdShown on the listener stored under placement.id.
            when (adResponse.placement.type) {
                PlacementType.VIDEO_INTERSTITIAL, PlacementType.VIDEO_REWARDED -> dispatcher.getListener(adResponse.placement.type)?.onShow()
                PlacementType.BANNER -> dispatcher._bannerListeners[adResponse.placement.id]?.onBannerAdShown()
                else -> Unit
            }
        }

        fun dispatchAdDismissed(adResponse: RequestAdResponse, dispatcher: AdListenerDispatcher) {
            // Every non-banner type goes through getListener, so the interstitial and rewarded
            // listeners receive onClose.
            if (adResponse.placement.type == PlacementType.BANNER) {
                dispatcher._bannerListeners[adResponse.placement.id]?.onBannerAdDismissed()
            } else {
                dispatcher.getListener(adResponse.placement.type)?.onClose()
            }
        }

        fun dispatchAdError(
                placementType: PlacementType,
                dispatcher: AdListenerDispatcher,
                placementId: String?,
                exception: Exception,
                done: () -> Unit,
        ) {
            // A banner error is reported as a load failure. Video errors are reported through
            // onError.
            if (placementType == PlacementType.BANNER) {
                dispatcher._bannerListeners[placementId]?.onBannerAdLoadFailed(exception)
            } else {
                dispatcher.getListener(placementType)?.onError(exception)
            }
            done()
        }
    }
}
