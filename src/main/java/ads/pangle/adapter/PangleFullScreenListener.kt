/*
 * Forwards each Pangle full-screen video callback for one cached ad response to the matching
 * PangleAdapter method, passing that same response with every call.
 */
package ads.pangle.adapter

import app.cache.CacheableAdResponse
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd

internal class PangleFullScreenListener(
  private val adapter: PangleAdapter,
  private val cacheableAdResponse: CacheableAdResponse
) : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

  override fun onAdClose() {
    adapter.onAdClosed(cacheableAdResponse)
  }

  override fun onAdShow() {
    adapter.onAdShown(cacheableAdResponse)
  }

  override fun onAdVideoBarClick() {
    adapter.trackClick(cacheableAdResponse)
  }

  override fun onSkippedVideo() {
    adapter.trackSkip(cacheableAdResponse)
  }

  override fun onVideoComplete() {
    adapter.onAdCompleted(cacheableAdResponse)
  }
}
