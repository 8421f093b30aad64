/*
 * Holds the current ad, video data and end card in atomic references for the view model and looks
 * them up in the metadata repository. Tracking, billing and server-to-server click and view events
 * are sent from here. bindAdState turns a TrackingEvent into a track call. handleAdResponse sends
 * START and then a view event, and showAd sends a click or a view through the reporter. One set of
 * sent names keeps billing and the START and SHOW milestones from being sent twice by the same
 * instance.
 */
package app.adview.state

import app.model.AdType
import app.adview.model.ClickEvent
import app.model.MraidAdType
import app.model.RewardAdType
import app.adview.model.S2sEvent
import app.model.UnknownAdType
import app.model.VastAdType
import app.adview.model.ViewEvent
import app.adview.vast.tracking.AdData
import app.adview.vast.tracking.ShowTrackingEvent
import app.adview.vast.tracking.TrackingEvent
import app.cache.CacheableAdResponse
import app.cache.CacheableVastData
import app.ads.AdListenerDispatcher
import app.ads.BillingRepository
import app.ads.ClickViewReporter
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.ui.view.contract.AdViewHost
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.Extras.Click.Location
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.atomic.AtomicReference

internal open class AdViewRepository(
    private val metadataRepository: MetadataRepository,
    private val billingRepository: BillingRepository,
    private val eventTrackingRepository: EventTrackingRepository,
    private val s2sRepository: ClickViewReporter,
    private val notifyRepository: AdListenerDispatcher
) : AdViewHost {

    private val adResponseRef = AtomicReference<CacheableAdResponse>()
    private val responseRef = AtomicReference<AdData>()
    private val stateRef = AtomicReference<CacheableVastData>()

    override val adRef: AtomicReference<CacheableAdResponse>
        get() = adResponseRef
    override val videoRef: AtomicReference<AdData>
        get() = responseRef
    override val endCardRef: AtomicReference<CacheableVastData>
        get() = stateRef
    /**
     * True only when an ad is held and its privonor extension has an install prompt.
     */
    override val isReady: Boolean
        get() {
            val response = adResponseRef.get() ?: return false
            return response.response.bid_response.ext?.privonor_ext?.install_prompt != null
        }

    /**
     * Names already sent by this instance: "BURL" from handleAdError, and START and SHOW from
     * bindAdState.
     */
    private val sentEvents by lazy { mutableSetOf<String>() }

    override fun findAd(placementId: String, placementType: PlacementType): CacheableAdResponse? {
        return metadataRepository.getCachedAd(placementId, placementType)
    }

    override fun findFallbackAd(placementId: String, placementType: PlacementType): AdData? {
        return metadataRepository.findVastData(placementId, placementType)
    }

    /**
     * A null response does nothing. START is tracked before the view event, and the view is sent
     * only when the extension has a view_url.
     */
    override fun handleAdResponse(response: RequestAdResponse?){
        response?.let {
            bindAdState(TrackingEvent("START"))
        }

        response?.let { adResponse ->
            adResponse.bid_response?.ext?.privonor_ext?.view_url?.let {
                showAd(s2SEvent = ViewEvent(it), adResponse = adResponse)
            }
        }

    }

    /**
     * Bills the impression and tracks the impression trackers at most once per instance, keyed by
     * "BURL".
     */
    override fun handleAdError(adResponse: RequestAdResponse) {
        if (sentEvents.add("BURL")) {
            billingRepository.billImpression(adResponse)
            adResponse.bid_response.ext?.imptrackers?.let { eventTrackingRepository.trackImpressions(it) }
        }
    }

    override fun bindAdState(tracking: TrackingEvent){

        // name is a var because a ShowTrackingEvent adds its value to it as a suffix.
        var (name, type ) = tracking.event to tracking

        if(type is ShowTrackingEvent) {
            // For example, SHOW with value 25 becomes SHOW_25, and only the exact names START and
            // SHOW are deduplicated below.
            name = "${name}_${type.value}"
        }

        // START and SHOW are sent only once
        val isMilestone = name == "START" || name == "SHOW"
        if (isMilestone && !sentEvents.add(name)) return

        // Matches on the unsuffixed name. Click extras are attached only to a skip, a close or a
        // click.
        val click = when (tracking.event) {
            "SKIP", "CLOSE", "CLICKTRACKING" -> type.clickExtras
            else -> null
        }
        val show = (type as? ShowTrackingEvent)?.let {
            TrackRequest.Extras.Show(it.value)
        }

        // Reads the response of the ad held in adRef, so an ad must have been stored there before
        // tracking.
        eventTrackingRepository.track(
            tracking = tracking,
            adResponse = adRef.get().response,
            click = click,
            show = show,
        )
    }

    override fun sendS2sEvent(s2SEvent: ClickEvent, response: RequestAdResponse?) {
        if (response != null) {
            showAd(s2SEvent, response)
        }
    }

    /**
     * A click sends the url to the reporter and passes the url it returns to the event's callback.
     * A view sends the view and then notifies listeners with the ad's impression data. Any other
     * event type does nothing.
     */
    open fun showAd(s2SEvent: S2sEvent, adResponse: RequestAdResponse) {
        if (s2SEvent is ClickEvent) {
            val url = s2sRepository.sendClick(s2SEvent.url, adResponse)
            s2SEvent.callback(url)
        } else if (s2SEvent is ViewEvent) {
            s2sRepository.sendView(s2SEvent.url, adResponse)
            notifyRepository.notifyImpression(
                metadataRepository.getImpressionData(adResponse)
            )
        }

    }

    /**
     * The when covers all four view-state types: VAST maps to ENDCARD, reward to INSTALL_PROMPT,
     * and MRAID and unknown to VIDEO.
     */
    override fun getClickLocation(currentViewState: AdType): TrackRequest.Extras.Click.Location {
        return when (currentViewState){
            is VastAdType -> Location.ENDCARD
            is MraidAdType -> Location.VIDEO
            is RewardAdType -> Location.INSTALL_PROMPT
            is UnknownAdType -> Location.VIDEO
        }
    }

}
