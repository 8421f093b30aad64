/*
 * Drives banner ads per placement id: the first load, showing from a cached ad, timed refresh,
 * pause and resume with the host activity, and dismissal. Most public calls hand work to the
 * TaskExecutor, and loads end in fetchAd, which requests an ad from AdRepository, wraps it in a
 * CacheableAdResponse and passes it to the adapter picked for its bidding type. On success,
 * startAutoRefresh schedules a BannerRefreshTimer whose ticks call fetchAd again with clearCache
 * set, replacing the previous cached ad. Shared state is the holders map of in-progress flags plus
 * the view holders kept by BannerViewHandler, which carry the timer, the publisher refresh flag
 * and the last pause time. The activity callbacks registered in init stop timers on pause, refresh
 * on resume and drop views on destroy.
 */
package app.banner

import android.app.Activity
import android.util.Log
import android.view.View
import app.adapter.AdapterFactory
import app.adapter.base.ext.isTimerRunning
import app.adapter.base.ext.reportError
import app.adapter.base.ext.stopRefreshTimer
import app.adapter.base.ext.toBidding
import app.ads.AdListenerDispatcher
import app.ads.AdRepository
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.cache.CacheableAdResponse
import app.common.ActivityCallbacks
import app.common.ActivityHandler
import app.log.Logger
import optin.privacy.ui.PrivacyManager
import app.adview.vast.tracking.TrackingEvent
import app.error.AdError
import app.executor.TaskExecutor
import app.sentry.SentryReporter
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Coordinate banner ad flows: load, show, hide, resume, pause, refresh, disableRefresh & enableRefresh (actual refresh will start if visible)
 * @suppress
 */

class BannerAdHandler internal constructor(
    private val adRepository: AdRepository,
    internal val metadataRepository: MetadataRepository,
    private val notifyRepository: AdListenerDispatcher,
    private val adapterFactory: AdapterFactory,
    internal val sentryReport: SentryReporter,
    private val executor: TaskExecutor,
    internal val bannerViewHandler: BannerViewHandler,
    private val eventTrackingRepository: EventTrackingRepository,
    private val privacyManager: PrivacyManager,
    private val activityHandler: ActivityHandler
) : ActivityCallbacks {

    /**
     * Per-placement flag that is true while a load or fetch is running. loadBanner uses it to drop
     * duplicate calls, and showBannerAsync uses it to decide whether to resume the view first.
     */
    private val holders: ConcurrentHashMap<String, Boolean> by lazy { ConcurrentHashMap() }

    /**
     * Fallback refresh period in seconds, used when the ad response carries no
     * banner_refresh_rate_seconds.
     */
    private val refreshIntervalSeconds = 60L

    init {
        // Registering here makes this handler receive the lifecycle callbacks below for as long as
        // the ActivityHandler keeps it.
        activityHandler.register(this)
    }

    override fun onActivityPaused(activity: Activity) {
        // A PAUSE event is tracked for every banner of the activity. Only holders with a mounted
        // view get their timer stopped and lastPaused stamped, and onActivityResumed measures from
        // that stamp.
        bannerViewHandler.getBannersForActivity(activity).forEach { holder ->
            trackEvent(TrackingEvent("PAUSE"), holder.placementId)

            holder.bannerView?.let {
                Logger.log("BannerAdHandler#onPause: BannerHolders exist and stopping timer for ${holder.placementId}")
                holder.stopRefreshTimer()
                holder.lastPaused = System.currentTimeMillis()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        bannerViewHandler.getBannersForActivity(activity).forEach { holder ->
            trackEvent(TrackingEvent("RESUME"), holder.placementId)

            // Milliseconds since the last pause. For example, a holder paused 10 minutes ago gives
            // 600_000, which is under the 900_000 limit below.
            val lastPausedDiff = System.currentTimeMillis() - holder.lastPaused

            //Don't refresh banner if pub explicitly disabled refresh
            if (!holder.refreshStoppedByPub && holder.bannerView != null) {
                // After a long pause the ad is fetched straight away through refreshHolder. A
                // shorter pause goes through refreshAsync, which keeps the cached ad and restarts
                // the timer when the banner is visible and the timer check passes.
                if (lastPausedDiff > 900_000L) {// 15 minutes
                    executor.execute(
                        task = {
                            refreshHolder(holder)
                        }
                    )

                } else {
                    refreshAsync(holder.placementId)
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Every banner view owned by the destroyed activity is removed by placement id.
        bannerViewHandler.getBannersForActivity(activity).forEach { holder ->
            bannerViewHandler.removeBannerView(holder.placementId)
        }
    }

    /**
     * Synchronized on this handler, so two loadBanner calls never interleave their checks of
     * holders and the view holder.
     */
    @Synchronized
    fun loadBanner(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        bannerAdListener: PrivonorBannerAdListener?
    ) {
        try {
            // put returns the previous value, so a second call for a placement whose load is still
            // flagged true returns at once without loading again.
            if (holders.put(placementId, true) == true) {
                return
            }
            holders[placementId] = true
            // The check comes after the flag is set, so the catch block below both reports
            // MISSING_PLACEMENT_ID and clears the flag.
            if (placementId.isEmpty()) {
                throw AdError("Banner Placement Id is missing", errorCode = "MISSING_PLACEMENT_ID")
            }

            // Keep banner view empty & scheduled timer running
            val bannerViewHolder = bannerViewHandler.getBannerViewHolder(placementId)
            if (bannerViewHolder != null) {
                // With a holder whose timer is not running, the call only stores the listener for
                // later notifications and clears the flag; no request is made.
                val refreshTimer = bannerViewHolder.isTimerRunning()
                if (!refreshTimer) {
                    if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                        Log.i("PrivonorWave", "Banner load is scheduled")
                    }
                    bannerAdListener?.let { notifyRepository._bannerListeners[placementId] = it }
                    holders[placementId] = false
                    return
                }
            }

            // load from cache if exist
            val cache = cache(placementId, PlacementType.BANNER)
            // A cached ad that both the repository and its adapter accept is shown without a
            // network request, and the listener is told it loaded right away.
            if ((cache != null) && isCacheValid(cache)) {
                bannerViewHandler.showBanner(activity, placementId, bannerConfig)
                bannerAdListener?.onBannerAdLoaded()
                holders[placementId] = false
                return
            }

            // Any previous view for the placement is removed before a fresh one is mounted for the
            // new request.
            bannerViewHandler.removeBannerView(placementId)
            Logger.log("BannerAdHandler#loadAd: after reset")
            bannerViewHandler.showBanner(activity, placementId, bannerConfig)

            bannerAdListener?.let { notifyRepository._bannerListeners[placementId] = it }

            // The request runs off the calling thread. Consent is asked for only if a cached ad
            // exists once loadBannerAsync returns.
            executor.execute(
                task = {
                    loadBannerAsync(placementId, bannerConfig, bannerAdListener)
                    cache(placementId, PlacementType.BANNER)?.let { privacyManager.requestConsent(activity, ConsentListener(this, placementId)) }
                }
            )

        } catch (throwable: Exception) {
            // Any failure here is reported and passed to the listener, and the flag is cleared so
            // a later loadBanner can try again.
            reportLoadError(placementId, throwable, bannerAdListener)
            holders[placementId] = false
        }
    }

    private fun loadBannerAsync(
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        bannerAdListener: PrivonorBannerAdListener?
    ) {
        // clearCache is false and no previous ad is given, so a failure is reported to the
        // listener and no older cache is touched.
        fetchAd(placementId, bannerConfig, bannerAdListener, clearCache = false, cache = null)
    }

    private fun refreshHolder(holder: BannerViewHolder) {

        // The current cached ad is passed but clearCache is false, so it is not cleared before the
        // new response is loaded.
        fetchAd(
            placementId = holder.placementId,
            adBannerConfig = holder.config,
            privonorBannerAdListener = notifyRepository.getBannerListener(holder.placementId),
            clearCache = false,
            cache = cache(holder.placementId, PlacementType.BANNER)
        )
    }

    /**
     * Both checks must pass: the repository decides whether the cached ad is still valid, then the
     * adapter for its bidding type validates the response.
     */
    private fun isCacheValid(cache: CacheableAdResponse) =
        adRepository.isStillValid(cache) &&
                adapterFactory.adapterFor(cache.response.toBidding()).validateResponse(cache)

    private fun cache(placementId: String, placementType: PlacementType): CacheableAdResponse? {
        return metadataRepository.getCachedAd(placementId, placementType)
    }

    /**
     * Shows the cached ad for a placement whose view is still attached to an activity; otherwise
     * it only logs and returns.
     */
    private fun showBannerAsync(placementId: String) {

        //Apply visible state before mounting banner view
        if (holders[placementId] == true) {
            bannerViewHandler.resumeBanner(placementId)
        }

        // Show cache only if banner exists
        if (!bannerViewHandler.isActivityAttached(placementId)) {
            if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                Log.i("PrivonorWave", "You need to load banner first")
            }
            return
        }
        cache(placementId, PlacementType.BANNER)?.let { cache ->
            if (isCacheValid(cache)) {
                // If the adapter has not shown this placement yet, the ad is loaded again through
                // ReloadResultHandler. If it has, clearAndCache resumes the view and restarts the
                // refresh.
                if (adapterFactory.adapterFor(cache.response.toBidding()).isPlacementShown(cache.placementId).not()) {
                    adapterFactory.adapterFor(cache.response.toBidding())
                        .loadAd(cache, ReloadResultHandler(this, cache, placementId))
                } else {
                    clearAndCache(cache)
                }
            } else {
                // A cached ad that fails validation is removed by its request id, so later calls
                // fetch a new one.
                metadataRepository.clearCachedAd(cache.placementId, PlacementType.BANNER, cache.requestId)
            }
        }
    }

    fun refreshAsync(placementId: String) {
        executor.execute(
            task = {
                loadAdIfNeeded(placementId)
            }
        )
    }

    private fun loadAdIfNeeded(placementId: String) {
        val cache = cache(placementId, PlacementType.BANNER)
        // The early return happens only when a cached ad exists, the banner is visible, and
        // startAutoRefresh actually scheduled a timer. In every other case a new ad is fetched
        // below.
        if (cache != null && bannerViewHandler.isBannerVisible(placementId) && startAutoRefresh(cache)) {
            return
        }

        // Missing or invalid cache. Start fresh ad request
        val holder = bannerViewHandler.getBannerViewHolder(placementId)

        // With no holder, a default PrivonorBannerConfig is used. A copy of the cached ad is
        // passed, with clearCache false.
        fetchAd(
            placementId = placementId,
            adBannerConfig = holder?.config ?: PrivonorBannerConfig(),
            privonorBannerAdListener = notifyRepository.getBannerListener(placementId),
            clearCache = false,
            cache = cache?.copy()
        )
    }

    /**
     * Runs updateCache on the executor, so the view resume, timer start and adapter shown call
     * happen off the caller's thread.
     */
    internal fun clearAndCache(cache: CacheableAdResponse) {
        executor.submit {
            // start banner view and auto-refresh
            updateCache(cache)
        }
    }

    /**
     * Despite the name, the queued work hides and dismisses the current banner and clears its
     * cached ad; see loadAndSaveAd.
     */
    fun refreshBanner(placementId: String) {
        executor.execute(
            task = {
                loadAndSaveAd(placementId)
            }
        )
    }

    /**
     * Acts only when the publisher earlier called disableRefresh for this placement. Otherwise the
     * call is ignored, so a second enableRefresh starts nothing new.
     */
    fun enableRefresh(placementId: String) {
        // Ignore unless refresh was stopped by the publisher
        if (!bannerViewHandler.isRefreshStoppedByPub(placementId)) return

        bannerViewHandler.bannerViewMap[placementId]?.refreshStoppedByPub = false
        refreshAsync(placementId)
    }

    fun disableRefresh(placementId: String) {
        // The flag set here makes onActivityResumed skip refreshing and lets enableRefresh undo it
        // later. If no holder exists for the id, nothing happens.
        bannerViewHandler.bannerViewMap[placementId]?.refreshStoppedByPub = true

        bannerViewHandler.bannerViewMap[placementId]?.let {
            it.stopRefreshTimer()
        }
    }

    fun showBanner(placementId: String) {
        executor.execute(
            task = {
                showBannerAsync(placementId)
            }
        )
    }

    /**
     * Shared fetch path for every load and refresh. clearCache is true only from refresh-timer
     * ticks, which also supply the previous cached ad in cache.
     */
    private fun fetchAd(
        placementId: String,
        adBannerConfig: PrivonorBannerConfig,
        privonorBannerAdListener: PrivonorBannerAdListener?,
        clearCache: Boolean,
        cache: CacheableAdResponse?
    ) {
        try {
            // The flag is set for the duration of the request, and the finally block clears it
            // whether the request succeeds or throws.
            holders[placementId] = true
            val requestAdResponse = adRepository.requestAd(placementId, adBannerConfig)

            // On a timer refresh the old cached ad is cleared only after requestAd returned, so a
            // request that throws leaves the old ad in place.
            if (clearCache && cache != null) {
                Logger.log("BannerAdHandler#loadAdAsync: clearing previous cache")
                metadataRepository.clearCachedAd(cache.placementId, PlacementType.BANNER, cache.requestId)
            }

            val adResponse = CacheableAdResponse(
                placementId = placementId,
                requestId = requestAdResponse.request_id,
                response = requestAdResponse,
                timestamp = System.currentTimeMillis()
            )

            logReceivedAd(requestAdResponse)
            // The holder records which request its current creative came from.
            bannerViewHandler.bannerViewMap[placementId]?.bannerRequestId = requestAdResponse.request_id

            val adapter = adapterFactory.adapterFor(requestAdResponse.toBidding())
            adapter.loadAd(adResponse) { _, result ->
                if (result is PrivonorResults.Fail) {
                    // Load failures are reported, and told to the listener, only for non-refresh
                    // requests; failed timer refreshes stay silent.
                    if (!clearCache) {
                        sentryReport.reportError("UNABLE_TO_LOAD_AD", result.exception, adResponse.response)
                        executor.submit { notifyLoadFailed(privonorBannerAdListener, result.exception) }
                    }
                } else if (result is PrivonorResults.Success) {
                    // On success, the loaded notice is posted on the executor and the refresh
                    // timer is started for the new ad.
                    val appCache = result.result
                    executor.submit {
                        notifyRepository.notifyBannerLoaded(appCache.placementId)
                    }
                    startAutoRefresh(appCache)
                    // Only timer refreshes track COMPLETE for the replaced creative and then run
                    // clearAndCache on the new ad to resume the view.
                    if (clearCache) {
                        //Track Complete event for previous creative
                        cache?.let { eventTrackingRepository.track(TrackingEvent("COMPLETE"), it.response) }
                        clearAndCache(appCache)
                    }
                }
            }
        } catch (throwable: Exception) {

            reportLoadError(
                placementId,
                throwable,
                privonorBannerAdListener
            )
        } finally {
            holders[placementId] = false
        }
    }

    private fun reportLoadError(
        placementId: String,
        throwable: Exception,
        privonorBannerAdListener: PrivonorBannerAdListener?
    ) {
        // An AdError keeps its own code; any other exception maps to UNABLE_TO_LOAD_AD. For
        // example, an empty placement id in loadBanner is reported as MISSING_PLACEMENT_ID.
        val errorCode = when (throwable) {
            is AdError -> throwable.errorCode
            else -> "UNABLE_TO_LOAD_AD"
        }

        sentryReport.report(
            errorCode,
            throwable,
            null,
            mapOf(
                "placement.id" to placementId,
                "placement.type" to PlacementType.BANNER.name
            )
        )

        // The listener is called on the executor rather than the thread that caught the error.
        executor.submit {
            notifyLoadFailed(privonorBannerAdListener, throwable)
        }
    }

    /**
     * Resumes the view, restarts the refresh timer, then tells the adapter that this placement's
     * banner was shown, which changes the isPlacementShown check in showBannerAsync.
     */
    private fun updateCache(response: CacheableAdResponse) {
        bannerViewHandler.resumeBanner(response.placementId)
        startAutoRefresh(response)
        adapterFactory.adapterFor(response.response.toBidding()).onBannerAdShown(response.placementId)
    }

    private fun startAutoRefresh(cache: CacheableAdResponse): Boolean {
        val bannerHolder = bannerViewHandler.getBannerViewHolder(cache.placementId)
        // Returns false, scheduling nothing, unless the banner is visible, a holder exists and the
        // holder's timer check returns true. loadAdIfNeeded relies on this result.
        if (!bannerViewHandler.isBannerVisible(cache.placementId) || bannerHolder == null || !bannerHolder.isTimerRunning()) {
            return false
        }

        // For example, a response with banner_refresh_rate_seconds null refreshes every 60
        // seconds.
        val interval = cache.response.banner_refresh_rate_seconds ?: refreshIntervalSeconds
        val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        // An existing timer on the holder is reused. Otherwise a new timer is built on the
        // executor created above and stored on the holder, so later calls find it.
        val refreshTimer = bannerHolder.bannerRefreshTimer ?: BannerRefreshTimer(
            bannerHolder.placementId,
            scheduledExecutorService,
            null
        ).also {
            bannerHolder.bannerRefreshTimer = it
        }

        // On each tick the timer passes the placement id. Nothing happens unless a cached ad
        // exists and the holder's host activity reference still yields an activity; then the view
        // is remounted and a new ad fetched with clearCache true.
        refreshTimer.scheduleRefresh(interval) {

            cache(it, PlacementType.BANNER)?.let { cache ->
                val holder = bannerViewHandler.getBannerViewHolder(cache.placementId)
                val config = holder?.config ?: PrivonorBannerConfig()
                holder?.bannerHostActivity?.get()?.let { activity ->
                    bannerViewHandler.showBanner(activity, cache.placementId, config).also {
                        fetchAd(
                            placementId = cache.placementId,
                            adBannerConfig = config,
                            privonorBannerAdListener = notifyRepository.getBannerListener(cache.placementId),
                            clearCache = true,
                            cache = cache.copy()
                        )
                    }
                }
            }

        }
        // True tells the caller a refresh is now scheduled.
        return true
    }

    private fun notifyLoadFailed(
        privonorBannerAdListener: PrivonorBannerAdListener?,
        throwable: Exception
    ) {
        privonorBannerAdListener?.onBannerAdLoadFailed(throwable)
    }

    private fun loadAndSaveAd(placementId: String) {
        val cache = cache(placementId, PlacementType.BANNER)
        cache?.let {
            // get() blocks until applyLoadedAd has finished, so the cached ad is cleared only
            // after the dismissal notice used it. If that task throws, get() throws and the cache
            // is not cleared.
            executor.submit {
                applyLoadedAd(placementId, it)
            }.get()
            metadataRepository.clearCachedAd(placementId, PlacementType.BANNER, cache.requestId)
        }
    }

    private fun applyLoadedAd(placementId: String, cache: CacheableAdResponse) {
        // Holding the BannerViewHandler lock makes the hide, apply-visibility and remove steps run
        // as one unit with respect to other code locking it.
        synchronized(bannerViewHandler) {
            val bannerHolder = bannerViewHandler.bannerViewMap[placementId]
            if (bannerHolder != null) {
                bannerHolder.bannerVisibilityState = View.GONE
                bannerViewHandler.applyVisibility(placementId)
                bannerViewHandler.removeBannerView(placementId)
            }
        }

        val biddingType = cache.response.toBidding()
        synchronized(adapterFactory) {
            // The adapter is chosen by the bidding type's ordinal, and ordinals 0, 1 and 2 share
            // the primary adapter. Any ordinal above 6 throws NoWhenBranchMatchedException.
            when (biddingType.ordinal) {
                0, 1, 2 -> adapterFactory.primaryAdapter()
                3 -> adapterFactory.secondaryAdapter()
                4 -> adapterFactory.tertiaryAdapter()
                5 -> adapterFactory.quaternaryAdapter()
                6 -> adapterFactory.quinaryAdapter()
                else -> throw NoWhenBranchMatchedException()
            }.hideBannerAd("")
        }

        // Listeners get the dismissal with the response of the ad just removed.
        notifyRepository.notifyAdDismissed(cache.response)
    }

    private fun sendTrackingEvent(placementId: String, trackingEvent: TrackingEvent) {
        // No event is sent when the placement has no cached ad, because the event needs the ad
        // response.
        cache(placementId, PlacementType.BANNER)?.let { cache ->
            eventTrackingRepository.track(trackingEvent, cache.response)
        }
    }

    /**
     * Tracking runs on the executor, so lifecycle callbacks do not wait for it.
     */
    private fun trackEvent(trackingEvent: TrackingEvent, placementId: String) = executor.execute { sendTrackingEvent(placementId, trackingEvent) }

    private fun logReceivedAd(response: RequestAdResponse) {
        // Logs the ids of the received ad together with the current session id, followed by the
        // bidder name below.
        Logger.info(
            "\nReceived ad: \nRequestID = ${response.request_id}, " +
                    "\nPlacementID = ${response.placement.id}, " +
                    "\nSessionID = ${metadataRepository.session.id}, " +
                    "\nAuctionID = ${response.bid_response.id}, " +
                    "\nCampaignID = ${response.bid_response.cid}, " +
                    "\nCreativeID = ${response.bid_response.crid}\n"

        )
        Logger.log("\nBidder: ${response.bid_response.bidder.name}\n")
    }

}
