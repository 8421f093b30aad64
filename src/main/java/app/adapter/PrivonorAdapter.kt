/*
 * Loads and shows the SDK's own bids. A banner bid is cached, its WebView is handed to the banner
 * view on the executor, its markup is loaded, and success is reported. A full-screen bid's markup
 * is checked for VAST and parsed if found. It is then cached, with an install prompt page when the
 * bid asks for one, and reported. Showing reads the cached ad back to choose VAST or MRAID
 * rendering and starts WaveAdViewActivity. loadedFlag, notifySuccess and notifyFailure come from
 * BaseAdAdapter.
 */
package app.adapter

import ads.adapter.base.AdAdapter.AdBidderMapper
import ads.adapter.base.AdapterConfig
import ads.adapter.base.BaseAdAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ads.MetadataRepository
import app.ads.VastRepository
import app.banner.BannerViewHandler
import app.banner.common.AdFormat
import app.banner.engine.BannerEngine
import app.cache.CacheableAdResponse
import app.cache.CacheableVastData
import app.error.AdError
import app.executor.TaskExecutor
import app.sentry.SentryReporter
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.ui.adview.WaveAdViewActivity
import java.io.File

/**
 * The SDK's own adapter: it renders the SDK's own bids, banners in a BannerEngine WebView and
 * full-screen ads (MRAID or VAST) in WaveAdViewActivity.
 */
internal class PrivonorAdapter(
    private val context: Context,
    private val metadataRepository: MetadataRepository,
    private val executor: TaskExecutor,
    private val bannerEngine: BannerEngine,
    private val bannerViewHandler: BannerViewHandler,
    private val vastRepository: VastRepository,
    private val sentryReport: SentryReporter,
) : BaseAdAdapter<AdapterConfig>() {

    override fun isAvailable(): Boolean = true

    /**
     * Markup that is empty or only whitespace cannot be rendered, so a cached response holding it
     * is rejected.
     */
    override fun validateResponse(cacheableAdResponse: CacheableAdResponse): Boolean =
        cacheableAdResponse.response.bid_response.adm.isNotBlank()

    override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        val placementId = cacheableAdResponse.placementId
        metadataRepository.cacheAd(cacheableAdResponse)
        // get() blocks the WebView callback until the executor has set and shown the banner view.
        bannerEngine.getOrCreateWebView(placementId) { webView ->
            executor.submit {
                bannerViewHandler.setBannerView(placementId, webView)
                bannerViewHandler.showBannerView(placementId)
            }.get()
        }
        bannerEngine.loadData(cacheableAdResponse)
        // The flag is set before success is reported, so it is already true when listeners hear of
        // the load.
        loadedFlag.set(true)
        notifySuccess(cacheableAdResponse)
    }

    override fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) = loadFullScreen(cacheableAdResponse)

    override fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) = loadFullScreen(cacheableAdResponse)

    /** A VAST document is parsed first; one with nothing to play fails the load. */
    private fun loadFullScreen(cacheableAdResponse: CacheableAdResponse) {
        val response = cacheableAdResponse.response
        // Markup is treated as VAST only if "<VAST" is followed by whitespace or '>'. For example,
        // "<VAST version=…>" is parsed, while "<html>…</html>" is cached as is.
        if (!VAST.containsMatchIn(response.bid_response.adm)) return onFullScreenLoaded(cacheableAdResponse)
        vastRepository.parseVast(response.bid_response.adm) { vastAd ->
            if (vastAd.mediaFile == null) {
                AdBidderMapper.reportSentry(sentryReport, "FAIL_PARSING_VAST", "no playable media in the VAST markup", response)
                notifyFailure(response.placement.type, AdError("Unable to load VAST ad"))
            } else {
                // The copy keeps the response and timestamp. A non-null vastAd is what
                // startAdActivity later uses to choose VAST.
                onFullScreenLoaded(cacheableAdResponse.copy(vastAd = vastAd))
            }
        }
    }

    private fun onFullScreenLoaded(cacheableAdResponse: CacheableAdResponse) {
        val response = cacheableAdResponse.response
        metadataRepository.cacheAd(cacheableAdResponse)
        // Any non-null install_prompt caches the page. Its value is not read here.
        if (response.bid_response.ext?.privonor_ext?.install_prompt != null) {
            metadataRepository.cacheEndCard(cacheableAdResponse.placementId, response.placement.type, installPromptPage())
        }
        loadedFlag.set(true)
        notifySuccess(cacheableAdResponse)
    }

    /** The SDK's install prompt page, copied from its assets to a file that the WebView opens. */
    private fun installPromptPage(): CacheableVastData {
        val file = File(context.cacheDir, "privonor_install_prompt.html")
        // The asset is copied only when the file is missing, so later calls reuse the existing
        // file. The returned path has its leading '/' removed.
        if (!file.exists()) context.assets.open("install_prompt.html").use { input -> file.outputStream().use { input.copyTo(it) } }
        return CacheableVastData(file.absolutePath.removePrefix("/"))
    }

    override fun showInterstitialAd(context: Context, placementId: String) =
        startAdActivity(context, placementId, PlacementType.VIDEO_INTERSTITIAL)

    override fun showRewardedAd(context: Context, placementId: String) =
        startAdActivity(context, placementId, PlacementType.VIDEO_REWARDED)

    private fun startAdActivity(context: Context, placementId: String, type: PlacementType) {
        // A cached ad that has a parsed VAST ad is shown as VAST. Anything else, including no
        // cached ad at all, falls back to MRAID.
        val format = if (metadataRepository.getCachedAd(placementId, type)?.vastAd != null) AdFormat.VAST else AdFormat.MRAID
        val intent = Intent(context, WaveAdViewActivity::class.java)
            .putExtra("adViewType", format.name)
            .putExtra("Privonor_Ad_Placement_Id", placementId)
            .putExtra("Privonor_Ad_Placement_Type", type.value)
        // startActivity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private companion object {
        val VAST = Regex("<VAST[\\s>]")
    }
}
