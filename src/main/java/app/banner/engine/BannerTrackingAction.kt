/*
 * Implements BannerAction by passing each banner start and click to billing, server-to-server,
 * listener and event-tracking repositories. trackStart bills the impression, sends a view only for
 * bidder responses, notifies listeners and records a START event. resolveClickUrl records a
 * CLICKTRACKING event for the URL and, for bidder responses, returns the URL that sendClick gives
 * back in its place.
 */
package app.banner.engine

import app.adview.vast.tracking.TrackingEvent
import ads.adapter.base.AdAdapter.AdBidderMapper
import app.ads.AdListenerDispatcher
import app.ads.BillingRepository
import app.ads.ClickViewReporter
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

internal class BannerTrackingAction(
    private val s2sRepository: ClickViewReporter,
    private val billingRepository: BillingRepository,
    private val eventTrackingRepository: EventTrackingRepository,
    private val notifyRepository: AdListenerDispatcher,
    private val metadataRepository: MetadataRepository
) : BannerAction {

    override fun trackStart(url: String, adResponse: RequestAdResponse) {
        billingRepository.billImpression(adResponse)
        // Server-to-server view reports go only to bidder responses; billing and listener
        // notification happen either way.
        if (AdBidderMapper.isBidder(adResponse)) {
            s2sRepository.sendView(url, adResponse)
        }

        notifyRepository.notifyAdShown(adResponse)

        TrackingEvent(
            "START"
        ).also {
            eventTrackingRepository.track(it, adResponse)
        }
    }

    /**
     * BannerEngine.openUrl catches any exception thrown here and then opens nothing.
     */
    @Throws(IOException::class)
    override fun resolveClickUrl(url: String, adResponse: RequestAdResponse): String {
        TrackingEvent(
            "CLICKTRACKING", url = listOf(url)
        ).also {
            eventTrackingRepository.track(it, adResponse)
        }

        // A bidder response opens the URL that sendClick returns; any other response opens the
        // clicked URL unchanged.
        return if (AdBidderMapper.isBidder(adResponse)) {
            s2sRepository.sendClick(
                url, adResponse
            ).url
        } else {
            url
        }
    }
}
