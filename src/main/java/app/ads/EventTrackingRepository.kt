/*
 * Reports ad tracking events to the event tracker service and fires third-party tracker URLs.
 * track drops repeats of once-per-auction events and persists each new key through UniqueAdStore,
 * then submits sendEvent to the executor. sendEvent fires the event's URLs over OkHttp unless the
 * ad is skipped. It then builds a TrackRequest through buildTrackRequest and findEventName, sends
 * it with a blocking gRPC call, and logs success or failure. Impression trackers take a separate
 * path, through trackImpressions and fireTrackers.
 */
package app.ads

import app.http.HttpCallback
import app.http.HttpClientHolder
import app.reporting.level.LogLevel
import app.executor.TaskExecutor
import app.adview.vast.tracking.TrackingEvent
import app.log.Logger
import app.util.SessionInfo
import app.util.UniqueAdStore
import app.core.SdkInstance
import ads.adapter.base.AdAdapter
import io.privonor.wave.api.event_tracker.service.v1.EventTrackerServiceClient
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.util.Locale

class EventTrackingRepository(
        private val eventClient: EventTrackerServiceClient,
        private val httpCall: HttpClientHolder,
        private val executor: TaskExecutor,
        private val metadataRepository: MetadataRepository,
        private val uniqueAd: UniqueAdStore
) {

    /**
     * Events sent at most once per auction, for any placement type.
     */
    private val trackingEvents = listOf(
        "START",
        "IMPRESSION",
        "MIDPOINT",
        "FIRSTQUARTILE",
        "THIRDQUARTILE",
        "SKIP",
        "REWARD_DELIVERED"
    )

    /**
     * Sent at most once per auction only for banner placements. For video placements, CLOSE, SHOW
     * and COMPLETE are not deduplicated.
     */
    private val bannerTrackingEvents = listOf(
        "CLOSE",
        "SHOW",
        "COMPLETE"
    )

    fun track(
            tracking: TrackingEvent,
            adResponse: RequestAdResponse,
            click: TrackRequest.Extras.Click? = null,
            show: TrackRequest.Extras.Show? = null
    ) {
        if (tracking.event == "SHOW"){
            Logger.debug("EventTrackingRepository#track: $tracking")
        }
        Logger.debug("EventTrackingRepository#track: Event: ${tracking.event} for auction: ${adResponse.bid_response.id} placement: ${adResponse.placement.id}")

        // These events are sent only once per auction
        if (trackingEvents.contains(tracking.event) ||
                adResponse.placement.type == PlacementType.BANNER && bannerTrackingEvents.contains(tracking.event)) {
            // The key joins the auction id and the event name, so auction "a1" firing START gives
            // "a1_START". Each event is therefore counted separately per auction. Both lists are
            // matched with the event's exact casing, whereas findEventName uppercases first.
            val id = "${adResponse.bid_response.id}_${tracking.event}"
            val result = uniqueAd.ids().add(id)

            if (result) {
                // The store is written only when a new key was added, so a repeat causes no write.
                uniqueAd.persist()
            } else {
                Logger.debug("EventTrackingRepository#track: $id has been triggered: placement: ${adResponse.placement.id}")
                // A repeat returns before anything is submitted, so neither the tracker URLs nor
                // the service call fire.
                return
            }
        }

        // track returns immediately. The key was recorded before the send, so a later failure in
        // sendEvent does not let the same event through again.
        executor.submit {
            sendEvent(
                adResponse,
                this,
                tracking,
                click,
                show
            )
        }
    }

    /**
     * Returns null when the event text has no matching EventName. sendEvent then skips the service
     * call.
     */
    fun buildTrackRequest(
            tracking: TrackingEvent,
            adResponse: RequestAdResponse,
            click: TrackRequest.Extras.Click?,
            show: TrackRequest.Extras.Show?
    ): TrackRequest? {
        val eventName = findEventName(tracking.event) ?: return null
        val trackingParameters = metadataRepository.trackingParameters(adResponse)
        // A reward amount is set only for REWARD_DELIVERED, and only when the placement has a
        // reward with an amount. In every other case it stays null.
        val rewardAmount = if (eventName == TrackRequest.EventName.REWARD_DELIVERED)
            adResponse
                .placement
                .reward
                ?.amount
                ?.toString()
        else
            null
        return TrackRequest(
            eventName,
            tracking.url,
            SessionInfo.id(),
            trackingParameters,
            rewardAmount,
            TrackRequest.Extras(
              click,
              show
            )
        )
      }

    private fun findEventName(text: String): TrackRequest.EventName? {
        // Locale.ROOT keeps the uppercasing independent of the device locale. For example,
        // "firstQuartile" becomes "FIRSTQUARTILE" and maps to FIRST_QUARTILE. Unknown text yields
        // null.
        return when (text.toUpperCase(Locale.ROOT)) {
            "RESUME" -> TrackRequest.EventName.RESUME
            "REWIND" -> TrackRequest.EventName.REWIND
            "UNMUTE" -> TrackRequest.EventName.UNMUTE
            "MIDPOINT" -> TrackRequest.EventName.MIDPOINT
            "FIRSTQUARTILE" -> TrackRequest.EventName.FIRST_QUARTILE
            "ACCEPTINVITATION" -> TrackRequest.EventName.ACCEPT_INVITATION
            "CREATIVEVIEW" -> TrackRequest.EventName.CREATE_VIEW
            "MUTE" -> TrackRequest.EventName.MUTE
            "SHOW" -> TrackRequest.EventName.SHOW
            "SKIP" -> TrackRequest.EventName.SKIP
            "CLOSE" -> TrackRequest.EventName.CLOSE
            "CLICKTRACKING" -> TrackRequest.EventName.CLICK
            "PAUSE" -> TrackRequest.EventName.PAUSE
            "START" -> TrackRequest.EventName.START
            "COLLAPSE" -> TrackRequest.EventName.COLLAPSE
            "COMPLETE" -> TrackRequest.EventName.COMPLETE
            "REWARD_DELIVERED" -> TrackRequest.EventName.REWARD_DELIVERED
            "FULLSCREEN" -> TrackRequest.EventName.FULLSCREEN
            "IMPRESSION" -> TrackRequest.EventName.IMPRESSION
            "THIRDQUARTILE" -> TrackRequest.EventName.THIRD_QUARTILE
            "EXPAND" -> TrackRequest.EventName.EXPAND
            else -> null
        }
    }

    /**
     * The catch only covers a failure to submit the task. Exceptions thrown later inside
     * sendImpressions are not caught here.
     */
    fun trackImpressions(impTrackers: List<String>) {
        try {
            executor.submit { sendImpressions(this, impTrackers) }
        } catch (
            @Suppress("TooGenericExceptionCaught")
            ex: Exception
        ) {
            Logger.warning("tryOptional WARNING", ex)
            if (SdkInstance.isInitialized()) {
                SdkInstance.errorReporter().report("TRY_OPTIONAL", ex, LogLevel.WARNING)
            } else {
                Logger.log("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
    }

    /**
     * Fire-and-forget. URLs that are not valid http or https URLs are skipped without notice.
     * Valid ones are enqueued as body-less GETs, so this returns before any response arrives.
     */
    fun fireTrackers(urls: List<String>) {
        for (url in urls) {
            if (url.toHttpUrlOrNull() != null) {
                // Each request gets its own HttpCallback, which handles the response.
                val httpCallback = HttpCallback()
                val request = Request.Builder()
                    .method("GET", null)
                    .url(url)
                    .build()
                // OkHttp runs the call on its dispatcher threads, so this loop never waits on the
                // network.
                httpCall.client().newCall(request).enqueue(httpCallback)
            }
        }
    }

    companion object {

        fun sendEvent(
                adResponse: RequestAdResponse,
                eventTrackingRepository: EventTrackingRepository,
                tracking: TrackingEvent,
                click: TrackRequest.Extras.Click?,
                show: TrackRequest.Extras.Show?
        ) {
            // A skipped ad, as judged by AdAdapter.AdBidderMapper.isSkipped, fires no third-party
            // URLs but still goes on to the service report below.
            if (!AdAdapter.AdBidderMapper.isSkipped(adResponse)) {
                if (!tracking.url.isEmpty()) {
                    eventTrackingRepository.fireTrackers(tracking.url)
                }
            }
            // message is non-null only when a request was built and sent. An unknown event name
            // and a thrown exception both end in the "Failed Event" debug log.
            val message = try {
                val trackRequest = eventTrackingRepository.buildTrackRequest(
                        tracking,
                        adResponse,
                        click,
                        show
                )
                if (trackRequest != null) {
                    // The blocking call runs on the executor thread that track submitted. Its
                    // response is not used.
                    eventTrackingRepository.eventClient.Notify().executeBlocking(trackRequest)
                    "Successful Event: ${tracking.event} placement: ${trackRequest.tracking.placement?.id}"
                } else null
            } catch (
                @Suppress("TooGenericExceptionCaught")
                ex: Exception
            ) {
                // Failures are logged and, when the SDK is initialized, reported as TRY_OPTIONAL.
                // They are never rethrown to the executor.
                Logger.warning("tryOptional WARNING", ex)
                if (SdkInstance.isInitialized()) {
                    SdkInstance.errorReporter().report("TRY_OPTIONAL", ex, LogLevel.WARNING)
                } else {
                    Logger.log("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
                null
            }
            Logger.debug(message ?: "Failed Event: ${tracking.event}")
        }

        /**
         * Unlike sendEvent, this applies no skipped-ad check and no deduplication.
         */
        fun sendImpressions(eventTrackingRepository: EventTrackingRepository, impTrackers: List<String>) {
            eventTrackingRepository.fireTrackers(impTrackers)
        }

    }
}
