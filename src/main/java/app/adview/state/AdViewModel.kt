/*
 * Loads a cached ad for one placement and exposes it, together with one-shot UI events, as
 * LiveData for an ad screen. Construction restores the banner state and then starts loadAd on the
 * executor. loadAd stores the ad, end card and video data in the host's atomic references, which
 * cachedResponse and cachedVastData read back. Banner state, host, response callback and error
 * reporting are delegated to the injected objects, so calls such as bindAdState and report go to
 * them. A loaded url is tracked as CLICKTRACKING and then passed to handleClick, which sends it as
 * an S2S click in the background or posts it directly.
 */
package app.adview.state

import app.banner.common.AdFormat
import app.model.AdType
import app.adview.model.ClickEvent
import app.adview.mraid.bridge.DisplayConfig
import app.adview.mraid.bridge.MraidMethod
import app.adview.vast.tracking.AdData
import app.adview.vast.tracking.TrackingEvent
import app.banner.state.BannerState
import app.cache.CacheableAdResponse
import app.cache.CacheableVastData
import ads.adapter.base.AdAdapter.AdBidderMapper
import app.error.AdError
import app.executor.TaskExecutor
import app.ads.MetadataRepository
import app.sentry.SentryReporter
import app.ui.view.contract.AdResponseCallback
import app.ui.view.contract.AdViewHost
import app.ui.view.contract.ContentListener
import app.util.SingleEvent
import android.app.Application
import android.content.res.Configuration
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.atomic.AtomicBoolean

internal class AdViewModel(
    private val app: Application,
    internal val metadataRepository: MetadataRepository,
    private val executor: TaskExecutor,
    sentry: SentryReporter,
    internal val stateHandler: BannerState,
    private val adview: AdViewHost,
    private val notify: AdResponseCallback
) : AndroidViewModel(app),
    BannerState by stateHandler,
    AdViewHost by adview,
    AdResponseCallback by notify,
    ContentListener, SentryReporter by sentry {

    private val placementIdData = MutableLiveData<String>()

    private val vastAdData = MutableLiveData<AdData>()
    val vastAdLiveData:LiveData<AdData> = vastAdData

    val adResponseData = MutableLiveData<CacheableVastData>()
    val adResponseLiveData: LiveData<CacheableVastData> = adResponseData

    private val adResponseState = MutableLiveData<RequestAdResponse>()
    val adResponseStateLive: LiveData<RequestAdResponse> = adResponseState

    val urlEvent = SingleEvent<String>()
    val urlEventLive: LiveData<String> = urlEvent

    val closeEvent = SingleEvent<MraidMethod>()
    val closeEventLive: LiveData<MraidMethod> = closeEvent

    internal val s2sEvent = SingleEvent<String>()
    val s2sEventLive:LiveData<String> = s2sEvent

    val errorEvent = SingleEvent<String?>()
    val errorEventLive:LiveData<String?> = errorEvent

    /**
     * Lazy, so the display density is read on first use rather than at construction.
     */
    val displayConfig by lazy {
        DisplayConfig(app.resources.displayMetrics.density)
    }

    fun onCloseClicked() {
        closeEvent.value = MraidMethod.CLOSE
    }

    /**
     * handleClick sets this and ignores any click while it is set; in the code here it is cleared
     * again only when an S2S click throws.
     */
    internal val processing = AtomicBoolean(false)

    val exceptionData = MutableLiveData<Exception>()

    /**
     * restoreState runs before loadAd; loadAd's task reads placementId, placementType and format
     * from stateHandler.
     */
    init {
        restoreState()
        loadAd()
    }

    fun loadAd() {
        executor.execute {

            // Without a placement id the task ends without posting an error or any data.
            val placementId = stateHandler.placementId ?: return@execute

            val cacheableAdResponse: CacheableAdResponse? = adview.findAd(
                placementId, stateHandler.placementType,
            )

            // A cache miss posts an AdError, but the end card and video lookups below still run.
            if (cacheableAdResponse == null) {
                exceptionData.postValue(
                    AdError("FAIL_RETRIEVING_RESPONSE_CACHE",
                        IllegalArgumentException("Unable to get Data From Cache")))
            } else {
                adview.adRef.set(cacheableAdResponse)
                // visible becomes true only for VIDEO_REWARDED placements and false for every
                // other type.
                stateHandler.visible =
                    cacheableAdResponse.response.placement.type == PlacementType.VIDEO_REWARDED
                // postValue is used because this runs on the executor, not the main thread.
                adResponseState.postValue(cacheableAdResponse.response)
            }

            // The end card is looked up whether or not the ad itself was found.
            val cacheableVastData: CacheableVastData? =
                metadataRepository.findEndCard(placementId, stateHandler.placementType)

            if(cacheableVastData != null) {
                adview.endCardRef.set(cacheableVastData)
                adResponseData.postValue(cacheableVastData)
            }
            // Fallback video data is fetched only for the VAST format.
            if (stateHandler.format == AdFormat.VAST) {
                val vastData: AdData? =
                    adview.findFallbackAd(placementId, placementType = stateHandler.placementType)
                if (vastData != null) {
                    adview.videoRef.set(vastData)
                    vastAdData.postValue(vastData)
                }
            }
        }
    }

    /**
     * Removes the held ad from the metadata cache, keyed by its placement id, placement type and
     * request id; does nothing when no ad is held.
     */
    fun sendBeacon() {

        cachedResponse?.let { cacheableAdResponse ->

            metadataRepository.clearCachedAd(
                cacheableAdResponse.placementId,
                cacheableAdResponse.response.placement.type, cacheableAdResponse.requestId
            )

        }

    }

    /**
     * Handles a click once: S2S clicks are reported in the background, other clicks
     * post the url directly.
     */
    fun handleClick(url: String, onProcessing: () -> Unit = NoOpAction) {
        if (processing.get()) return
        processing.set(true)
        onProcessing()
        // This is null when no ad is held, so the click counts as non-S2S and its url is posted
        // directly.
        val isS2sClick = cachedResponse?.response?.let { AdBidderMapper.isBidder(it) }
        if (isS2sClick == true) {
            executor.execute {
                var clickUrl = url
                // The click_url from the ad's privonor extension, when present, replaces the url
                // passed in.
                cachedResponse!!.response.bid_response.ext?.privonor_ext?.click_url?.let { clickUrl = it }
                try {
                    // The callback posts the url that the reporter returns for the click, not
                    // clickUrl itself.
                    val event = ClickEvent(clickUrl) { urlEvent.postValue(it.url) }
                    val response = adview.adRef.get()?.response
                    // sendS2sEvent does nothing when response is null, and then no url is posted.
                    adview.sendS2sEvent(event, response)
                } catch (e: Exception) {
                    // On failure the guard is cleared so a later click is accepted, a null error
                    // is posted, and the failure is reported with the url that was tried.
                    processing.set(false)
                    errorEvent.postValue(null)
                    report(
                        "FAIL_S2S_CLICK", e, cachedResponse!!.response,
                        mapOf("privonor.url" to clickUrl)
                    )
                }
            }
        }
        if (isS2sClick != true) {
            urlEvent.postValue(url)
        }
    }

    override fun getClickLocation(currentViewState: AdType): TrackRequest.Extras.Click.Location {
        return adview.getClickLocation(currentViewState)
    }

    /**
     * Builds the tracking extras from the start and end points stored in stateHandler and from the
     * screen orientation. Any orientation other than landscape is sent as PORTRAIT.
     */
    internal fun buildClickExtras(clickLocation: TrackRequest.Extras.Click.Location): TrackRequest.Extras.Click {
        val orientation =
            if (app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT
        return TrackRequest.Extras.Click(
            Coordinate(stateHandler.startPoint.x, stateHandler.startPoint.y),
            Coordinate(stateHandler.endPoint.x, stateHandler.endPoint.y),
            clickLocation,
            orientation
        )
    }

    /**
     * Read live from the host, so this reflects whatever loadAd last stored.
     */
    val cachedResponse: CacheableAdResponse?
        get() = adview.adRef.get()

    val cachedVastData: AdData?
        get() = adview.videoRef.get()

    /**
     * A null url is tracked as an empty url list and handled as an empty string.
     */
    override fun onUrlLoaded(url: String?) {
        bindAdState(TrackingEvent(
            event = "CLICKTRACKING",
            clickExtras = buildClickExtras(clickLocation = getClickLocation(stateHandler.viewState)),
            url = listOfNotNull(url),
        ))
        handleClick(url = url ?: "")
    }

}
