/*
 * Forwards Pangle express banner callbacks for one cached ad response to the adapter. Clicks
 * become click tracking, shows become impression handling, and render failures become show errors.
 * A successful render hands the view to the banner view handler and displays it.
 */
package ads.pangle.adapter

import app.cache.CacheableAdResponse
import app.error.AdError

import android.view.View

import com.bytedance.sdk.openadsdk.TTNativeExpressAd

internal class BannerInteractionListener(
    val adapter: PangleAdapter,
    val cacheableAdResponse: CacheableAdResponse
) : TTNativeExpressAd.ExpressAdInteractionListener {
    override fun onAdClicked(view: View?, type: Int) {
        adapter.trackClick(cacheableAdResponse)
    }

    override fun onAdShow(view: View?, type: Int) {
        adapter.onAdShown(cacheableAdResponse)
    }

    override fun onRenderFail(view: View?, message: String?, code: Int) {
        adapter.handleShowError(cacheableAdResponse, AdError(code.toString(), message))
    }

    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
        adapter.apply {
            // A null rendered view is ignored, so nothing is displayed and no error is reported.
            view?.let {
                bannerViewHandler.setBannerView(cacheableAdResponse.placementId, view)
                bannerViewHandler.showBannerView(cacheableAdResponse.placementId)
            }
        }
    }
}
