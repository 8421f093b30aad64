/*
 * Holds shared state and dispatch for ad adapters. Four atomic flags track whether an ad is
 * loaded, active, ready and shown. loadAd saves the caller's callback and routes a cached response
 * to a handler chosen by placement type, and showAd routes display calls the same way. The
 * handlers and show methods here only log, so subclasses override them and report outcomes through
 * notifySuccess or notifyFailure, which both call the callback saved by the latest loadAd.
 */
package ads.adapter.base

import android.content.Context
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import java.util.concurrent.atomic.AtomicBoolean
import app.error.AdError
import app.log.Logger
import app.cache.CacheableAdResponse

abstract class BaseAdAdapter<T : AdapterConfig> : AdAdapter {
    val loadedFlag: AtomicBoolean by lazy { AtomicBoolean(false) }
    val activeFlag: AtomicBoolean by lazy { AtomicBoolean(false) }
    val readyFlag: AtomicBoolean by lazy { AtomicBoolean(false) }
    val shownFlag: AtomicBoolean by lazy { AtomicBoolean(false) }

    /**
     * Defaults to a no-op, so notifications sent before any loadAd are dropped. Each loadAd
     * replaces it, so only the most recent caller hears results.
     */
    protected var placementCallback: (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit = { _, _ -> }

    lateinit var config: T

    /**
     * Runs during base-class construction, before subclass property initializers, so isAvailable
     * must not rely on subclass state.
     */
    init {
        initReadyFlag()
    }

    /**
     * Only a null config clears loadedFlag; a non-null config leaves every flag as it was.
     */
    override fun onConfigUpdated(config: AdapterConfig?) {
        if (config == null) {
            loadedFlag.set(false)
        }
    }

    /**
     * placementId is ignored, so one flag answers for all placements.
     */
    override fun isPlacementShown(placementId: String): Boolean {
        return shownFlag.get()
    }

    /**
     * Both are required: an available adapter with nothing loaded reports false.
     */
    override fun isReady(): Boolean {
        return readyFlag.get() && loadedFlag.get()
    }

    fun notifySuccess(cacheableAdResponse: CacheableAdResponse) {
        // The placement type comes from the response itself rather than from the caller.
        val type = cacheableAdResponse.response.placement.type
        placementCallback.invoke(type, PrivonorResults.Success(cacheableAdResponse))
    }

    override fun showRewardedAd(context: Context, placementId: String) {
        Logger.log("BaseAdAdapter#showRewardedAd: ")
    }

    override fun onBannerAdShown(placementId: String) {
        Logger.log("BaseAdAdapter#onBannerAdShown: ")
    }

    override fun showBannerAd(placementId: String) {
        Logger.log("BaseAdAdapter#showBannerAd: ")
    }

    /**
     * An explicit size wins; otherwise the bid's w and h are used. For example, size null, w=320
     * and h=null gives MOBILE_LEADERBOARD, because either missing dimension falls back.
     */
    fun resolveBannerSize(size: PrivonorBannerSize?, cacheableAdResponse: CacheableAdResponse): PrivonorBannerSize {
        if (size != null) return size

        val w = cacheableAdResponse.response.bid_response.w
            ?: return PrivonorBannerSize.MOBILE_LEADERBOARD
        val h = cacheableAdResponse.response.bid_response.h
            ?: return PrivonorBannerSize.MOBILE_LEADERBOARD

        return PrivonorBannerSize.from(w, h)
    }

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.log("BaseAdAdapter#handleBannerAdResponse: ")
    }

    override fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.log("BaseAdAdapter#handleInterstitialAdResponse: ")
    }

    override fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.log("BaseAdAdapter#handleRewardedAdResponse: ")
    }

    fun initReadyFlag() {
        readyFlag.set(isAvailable())
    }

    override fun loadAd(
        cacheableAdResponse: CacheableAdResponse,
        callback: (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit,
    ) {
        // Stored before dispatch so that a handler which finishes synchronously already notifies
        // this caller.
        placementCallback = callback

        when (cacheableAdResponse.response.placement.type) {
            PlacementType.VIDEO_REWARDED -> handleRewardedAdResponse(cacheableAdResponse)
            PlacementType.VIDEO_INTERSTITIAL -> handleInterstitialAdResponse(cacheableAdResponse)
            PlacementType.BANNER -> handleBannerAdResponse(cacheableAdResponse)
        }
    }

    override fun showAd(
        context: Context,
        placementId: String,
        type: PlacementType,
    ) {
        when (type) {
            PlacementType.VIDEO_REWARDED -> showRewardedAd(context, placementId)
            PlacementType.VIDEO_INTERSTITIAL -> showInterstitialAd(context, placementId)
            PlacementType.BANNER -> showBannerAd(placementId)
        }
    }

    override fun showInterstitialAd(
        context: Context,
        placementId: String,
    ) {
        Logger.log("BaseAdAdapter#showInterstitialAd: ")
    }

    override fun hideBannerAd(placementId: String) {
        Logger.log("BaseAdAdapter#hideBannerAd: ")
    }

    /**
     * e must be a non-null AdError for the cast to succeed; a missing code or message becomes an
     * empty string.
     */
    open fun toErrorMap(e: Exception?): Map<String, String> {
        val error = e as AdError
        return mapOf(
            "error.code" to (error.errorCode ?: ""),
            "error.message" to (error.message ?: ""),
        )
    }

    /**
     * Takes the type explicitly, since a failure may have no response to read it from.
     */
    fun notifyFailure(placementType: PlacementType, exception: Exception) {
        placementCallback.invoke(placementType, PrivonorResults.Fail(exception))
    }

    /**
     * Read once, from init, to seed readyFlag.
     */
    abstract fun isAvailable(): Boolean
}
