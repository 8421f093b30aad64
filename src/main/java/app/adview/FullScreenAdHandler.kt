/*
 * Runs the load and show flow for full-screen ads. loadAd records the listener on the dispatcher
 * and the placement's type. It then, on the executor, requests a bid, stamps it with the time it
 * arrived and hands it to the winning network's adapter. A failed request or load is reported to
 * the dispatcher. showAd uses the recorded type to find the cached ad and lets the same network's
 * adapter show it.
 */
package app.adview

import android.app.Activity
import app.adapter.AdapterFactory
import app.adapter.base.ext.toBidding
import app.ads.AdListenerDispatcher
import app.ads.AdRepository
import app.ads.MetadataRepository
import app.cache.CacheableAdResponse
import app.error.AdError
import app.executor.TaskExecutor
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads and shows interstitial and rewarded ads; their listener hears errors, shows and closes.
 */
internal class FullScreenAdHandler(
    private val adRepository: AdRepository,
    private val metadataRepository: MetadataRepository,
    private val notifyRepository: AdListenerDispatcher,
    private val adapterFactory: AdapterFactory,
    private val executor: TaskExecutor,
) {
    /**
     * The type from each placement's last loadAd, which showAd needs to build the cache key. A
     * placement that was never loaded defaults to interstitial.
     */
    private val types = ConcurrentHashMap<String, PlacementType>()

    /** A rewarded listener loads a rewarded placement, any other an interstitial one. */
    fun loadAd(placementId: String, listener: PrivonorAdShowListener) {
        // The dispatcher holds one listener per kind, so each loadAd replaces the listener for
        // every placement of that kind.
        val type = if (listener is PrivonorRewardedAdShowListener) {
            notifyRepository.rewardedListener = listener
            PlacementType.VIDEO_REWARDED
        } else {
            notifyRepository.interstitialListener = listener
            PlacementType.VIDEO_INTERSTITIAL
        }
        types[placementId] = type
        executor.execute {
            try {
                // Blocks until the server answers, which is why it runs on the executor rather
                // than the caller's thread.
                val response = adRepository.requestAd(placementId, PrivonorBannerConfig())
                val cache = CacheableAdResponse(placementId, response.request_id, response, System.currentTimeMillis())
                // Only failures are forwarded here. Success is left to the adapter.
                adapterFactory.adapterFor(response.toBidding()).loadAd(cache) { placementType, result ->
                    if (result is PrivonorResults.Fail) notifyRepository.notifyAdError(result.exception, placementType, placementId)
                }
            } catch (e: Exception) {
                // A request error or an exception thrown while choosing or calling the adapter is
                // reported with the type taken from the listener.
                notifyRepository.notifyAdError(e, type, placementId)
            }
        }
    }

    fun showAd(activity: Activity, placementId: String) {
        val type = types[placementId] ?: PlacementType.VIDEO_INTERSTITIAL
        // There is no cached ad when the placement is still loading, was never loaded, or its
        // full-screen ad was already shown. Any of these reports AD_NOT_LOADED.
        val cache = metadataRepository.getCachedAd(placementId, type)
            ?: return notifyRepository.notifyAdError(AdError("No ad is loaded for $placementId", errorCode = "AD_NOT_LOADED"), type, placementId)
        adapterFactory.adapterFor(cache.response.toBidding()).showAd(activity, placementId, type)
    }
}
