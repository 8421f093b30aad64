package app.ui.view.contract

import app.cache.CacheableAdResponse
import app.cache.CachedAdFile
import app.model.AdDisplayConfig
import app.model.AdType
import app.tracking.AdData
import app.tracking.TrackingEvent2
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
  @Throws(IOException::class)
  fun showAd(displayConfig: AdDisplayConfig, response: RequestAdResponse)

  fun handleAdResponse(response: RequestAdResponse)
  fun handleAdError(response: RequestAdResponse)
  val adRef: AtomicReference<CacheableAdResponse?>
  val videoRef: AtomicReference<AdData?>
  val endCardRef: AtomicReference<CachedAdFile?>

  // State binding
  fun bindAdState(state: TrackingEvent2?)
}
