package app.ads

import app.cache.CacheableAdResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.ssp.service.v1.SspServiceClient
import io.privonor.wave.sdk.PrivonorBannerConfig
import java.io.IOException

/**
 * Asks the ad server for ads.
 */
class AdRepository(private val sspClient: SspServiceClient) {

    /**
     * Blocks the calling thread until the server answers; an ad server error throws.
     */
    @Throws(IOException::class)
    fun requestAd(placementId: String, config: PrivonorBannerConfig): RequestAdResponse =
        sspClient.RequestAd().executeBlocking(RequestAdRequest(placementId))

    /** A cached ad may be shown for [VALIDITY_MS] after it was received. */
    fun isStillValid(cache: CacheableAdResponse): Boolean =
        System.currentTimeMillis() - cache.timestamp < VALIDITY_MS

    private companion object {
        const val VALIDITY_MS = 30 * 60 * 1000L
    }
}
