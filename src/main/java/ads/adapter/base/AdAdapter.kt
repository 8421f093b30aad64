package ads.adapter.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import app.cache.CacheableAdResponse
import app.error.AdError
import app.sentry.SentryReporter
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorBannerConfig

/**
 * An ad network as the SDK drives it.
 */
interface AdAdapter {
    fun onConfigUpdated(config: AdapterConfig?)
    fun isPlacementShown(placementId: String): Boolean
    fun isReady(): Boolean

    /** Whether a cached response can still be loaded and shown by this network. */
    fun validateResponse(cacheableAdResponse: CacheableAdResponse): Boolean
    fun loadAd(
        cacheableAdResponse: CacheableAdResponse,
        callback: (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit,
    )
    fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse)
    fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse)
    fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse)
    fun showAd(context: Context, placementId: String, type: PlacementType)
    fun showInterstitialAd(context: Context, placementId: String)
    fun showRewardedAd(context: Context, placementId: String)
    fun showBannerAd(placementId: String)
    fun onBannerAdShown(placementId: String)
    fun hideBannerAd(placementId: String)

    object AdBidderMapper {

        /**
         * A bid of the SDK's own demand: its clicks and views go through the S2S service.
         */
        fun isBidder(adResponse: RequestAdResponse): Boolean =
            adResponse.bid_response.bidder == AdvancedBidding.PRIVONOR

        /**
         * A bid that a network's SDK renders and tracks itself: the SDK fires no raw trackers.
         */
        fun isSkipped(adResponse: RequestAdResponse): Boolean = !isBidder(adResponse)

        fun reportError(
            sentryReport: SentryReporter,
            tag: String,
            error: Throwable,
            adResponse: RequestAdResponse?,
        ) {
            sentryReport.report(tag, error, adResponse)
        }

        fun reportSentry(reporter: SentryReporter, code: String, reason: String, adResponse: RequestAdResponse?) {
            reporter.report(code, AdError(reason), adResponse)
        }

        fun reportSentryException(
            sentryReport: SentryReporter,
            tag: String,
            error: Throwable,
            adResponse: RequestAdResponse?,
            url: String,
        ) {
            sentryReport.report(tag, error, adResponse, mapOf("privonor.url" to url))
        }

        fun toGravity(position: PrivonorBannerConfig.Position): Int = when (position) {
            PrivonorBannerConfig.Position.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            PrivonorBannerConfig.Position.CENTER -> Gravity.CENTER
            PrivonorBannerConfig.Position.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        /** The activity a view's context belongs to, if any. */
        fun getActivity(context: Context): Activity? {
            var current: Context? = context
            while (current is ContextWrapper) {
                if (current is Activity) return current
                current = current.baseContext
            }
            return null
        }

        /** Opens a link outside the SDK, in the app that handles it. */
        fun openLink(context: Context, url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
