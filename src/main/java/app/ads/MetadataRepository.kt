package app.ads

import app.adview.vast.tracking.AdData
import app.cache.CacheableAdResponse
import app.cache.CacheableVastData
import app.util.SessionInfo
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.tracking.v1.TrackingParameters
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.PrivonorAdImpression
import java.util.concurrent.ConcurrentHashMap

/**
 * What the SDK knows of the ads it holds, one cached ad per placement and type, and the parameters
 * that tie an event to its ad.
 */
class MetadataRepository {
    val session = SessionInfo
    private val cachedAds = ConcurrentHashMap<Pair<String, PlacementType>, CacheableAdResponse>()
    private val shownRequests = ConcurrentHashMap.newKeySet<String>()
    private val endCards = ConcurrentHashMap<Pair<String, PlacementType>, CacheableVastData>()

    fun trackingParameters(adResponse: RequestAdResponse): TrackingParameters =
        TrackingParameters(
            request_id = adResponse.request_id,
            auction_id = adResponse.bid_response.id,
            placement = adResponse.placement,
        )

    fun cacheAd(cacheableAdResponse: CacheableAdResponse) {
        cachedAds[cacheableAdResponse.placementId to cacheableAdResponse.response.placement.type] = cacheableAdResponse
    }

    /** A full-screen ad that was shown is not handed out again. */
    fun getCachedAd(placementId: String, placementType: PlacementType): CacheableAdResponse? =
        cachedAds[placementId to placementType]?.takeUnless {
            placementType != PlacementType.BANNER && it.requestId in shownRequests
        }

    fun markAdShown(placementId: String, requestId: String, type: PlacementType) {
        if (getCachedAd(placementId, type)?.requestId == requestId) shownRequests += requestId
    }

    /** Drops the cached ad of a placement if it is still the one of that request. */
    fun clearCachedAd(placementId: String, placementType: PlacementType, requestId: String) {
        cachedAds.computeIfPresent(placementId to placementType) { _, cached ->
            cached.takeIf { it.requestId != requestId }
        }
    }

    /** The companion end card of a cached VAST ad. */
    fun findVastData(placementId: String, placementType: PlacementType): AdData? =
        getCachedAd(placementId, placementType)?.vastAd?.companion

    fun cacheEndCard(placementId: String, placementType: PlacementType, endCard: CacheableVastData) {
        endCards[placementId to placementType] = endCard
    }

    /** The install prompt page of a cached ad. */
    fun findEndCard(placementId: String, placementType: PlacementType): CacheableVastData? =
        endCards[placementId to placementType]

    fun getImpressionData(adResponse: RequestAdResponse) = PrivonorAdImpression(
        adResponse.placement.id,
        adResponse.placement.type,
        adResponse.request_id,
        adResponse.bid_response.id,
    )
}
