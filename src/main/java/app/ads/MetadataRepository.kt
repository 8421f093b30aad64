package app.ads

import io.privonor.wave.api.shared.tracking.v1.TrackingParameters
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * What the SDK knows of the ads it holds, and the parameters that tie an event to its ad.
 */
class MetadataRepository {

    fun trackingParameters(adResponse: RequestAdResponse): TrackingParameters =
        TrackingParameters(
            request_id = adResponse.request_id,
            auction_id = adResponse.bid_response.id,
            placement = adResponse.placement,
        )
}
