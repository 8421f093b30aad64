package app.ads

import app.adview.vast.tracking.TrackingEvent
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * Bills a shown ad: the server is told of its impression, once per auction.
 */
class BillingRepository(private val eventTrackingRepository: EventTrackingRepository) {

    fun billImpression(adResponse: RequestAdResponse) {
        eventTrackingRepository.track(TrackingEvent("IMPRESSION"), adResponse)
    }
}
