/*
 * Host contract for the ad view: readiness, lookup of cached and fallback ads, click location by
 * ad type, server-to-server click events and handling of responses and errors. Atomic references
 * hold the current ad, video data and end card.
 */
package app.ui.view.contract

import app.cache.CacheableAdResponse
import app.cache.CacheableVastData
import app.adview.model.ClickEvent
import app.model.AdType
import app.adview.vast.tracking.AdData
import app.adview.vast.tracking.TrackingEvent
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

interface AdViewHost {
  val isReady: Boolean
  fun findAd(placementId: String, placementType: PlacementType): CacheableAdResponse?
  fun findFallbackAd(placementId: String, placementType: PlacementType): AdData?
  fun getClickLocation(adType: AdType): TrackRequest.Extras.Click.Location
  /**
   * Implementations may throw IOException when sending, so callers must handle it.
   */
  @Throws(IOException::class)
  fun sendS2sEvent(s2SEvent: ClickEvent, response: RequestAdResponse?)

  fun handleAdResponse(response: RequestAdResponse?)
  fun handleAdError(response: RequestAdResponse)
  /**
   * These atomic holders may be empty until set and can be read or swapped from any thread.
   */
  val adRef: AtomicReference<CacheableAdResponse>
  val videoRef: AtomicReference<AdData>
  val endCardRef: AtomicReference<CacheableVastData>

  // State binding
  fun bindAdState(tracking: TrackingEvent)
}
