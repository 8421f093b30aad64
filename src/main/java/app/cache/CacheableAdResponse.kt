package app.cache

import app.media.vast.model.VastAd
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * An ad response as the SDK keeps it for its placement until it is shown.
 */
data class CacheableAdResponse(
    val placementId: String,
    val requestId: String,
    val response: RequestAdResponse,
    val timestamp: Long,
    /** The parsed VAST document of a VAST ad. */
    val vastAd: VastAd? = null,
)
