/*
 * Drives the SDK end to end in a single Robolectric test and prints what happens. SDK work runs on
 * other threads and posts back to the main looper, so each step polls with waitFor until the
 * expected state appears. The steps depend on their order. The server's ads and the manifest
 * metadata are set before initialize. Each full-screen ad's activity is built from the last intent
 * the host started, so every earlier intent must already have been taken off the queue.
 */
package example

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.core.SdkInstance
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import io.privonor.wave.PrivonorWave
import io.privonor.wave.R
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse.Placement
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.stubs.AdServerStub
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.vast.ui.VastPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host app's part, run under Robolectric: an ad server stand-in with a few ads, the SDK
 * started with its address, then a banner, an MRAID interstitial, a VAST rewarded ad, a Pangle and
 * a Vungle ad, each through to its end. Every listener callback and what the server received are
 * printed.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The server starts while the object is being built. It is declared before vast, so trackerUrl
     * can already be called when the VAST markup below is built.
     */
    private val server = AdServerStub().start()

    private fun say(line: String) = println("[example] $line")

    /**
     * Polls for up to 15 s of wall-clock time. Each round idles the main looper so that posted
     * callbacks run, then sleeps 20 ms so that background threads can progress. On timeout, check
     * throws IllegalStateException with the message "no " plus what, which fails the test.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Builds a server answer from the id. For "level_end" the request id is "request-level_end"
     * and the auction id is "auction-level_end", with a reward of 10. The pangle and vungle
     * placements are set only when the bidder is that network and are null otherwise.
     */
    private fun ad(id: String, type: PlacementType, adm: String, bidder: AdvancedBidding = AdvancedBidding.PRIVONOR) =
        RequestAdResponse(
            request_id = "request-$id",
            placement = Placement(id, type, RequestAdResponse.Reward(10f)),
            bid_response = BidResponse(id = "auction-$id", adm = adm, bidder = bidder),
            pangle = RequestAdResponse.NetworkPlacement("980$id").takeIf { bidder == AdvancedBidding.PANGLE },
            vungle = RequestAdResponse.NetworkPlacement("V$id").takeIf { bidder == AdvancedBidding.VUNGLE },
        )

    /**
     * A VAST 3.0 ad made of a 30 s linear creative and a companion image with a click-through. The
     * media file is VIDEO, and its start tracker points at the server, which the video step later
     * waits for. The "<VAST " prefix makes PrivonorAdapter parse this markup, and its media file
     * lets that load succeed.
     */
    private val vast = """<VAST version="3.0"><Ad><InLine><Creatives><Creative><Linear><Duration>00:00:30</Duration>
        <TrackingEvents><Tracking event="start">${server.trackerUrl("vast/start")}</Tracking></TrackingEvents>
        <MediaFiles><MediaFile type="video/mp4" width="640" height="360">$VIDEO</MediaFile></MediaFiles></Linear></Creative>
        <Creative><CompanionAds><Companion><StaticResource creativeType="image/png">https://cdn.example/end.png</StaticResource>
        <CompanionClickThrough>https://zoo.example/app</CompanionClickThrough></Companion></CompanionAds></Creative>
        </Creatives></InLine></Ad></VAST>"""

    /**
     * Being a PrivonorRewardedAdShowListener makes FullScreenAdHandler.loadAd request a rewarded
     * placement.
     */
    private val listener = object : PrivonorRewardedAdShowListener {
        override fun onShow() = say("listener: onShow")
        override fun onClose() = say("listener: onClose")
        override fun onError(exception: Exception) = say("listener: onError ${exception.message}")
        override fun onAdRewarded(reward: Float) = say("listener: onAdRewarded $reward")
    }
    /**
     * Delegation prints the same lines, but this object is not a rewarded listener, so loadAd
     * picks VIDEO_INTERSTITIAL.
     */
    private val interstitialListener = object : PrivonorAdShowListener by listener {}

    /**
     * Collects a view tree's WebViews depth first. WebView is itself a ViewGroup, so its branch
     * must come before the ViewGroup one, or its children would be searched instead.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Acts as a user's tap on a link: the WebView client is asked to handle a main-frame GET that
     * has a gesture and is not a redirect.
     */
    private fun follow(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
        webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    /**
     * Waits until the ad is cached under this placement and type before showing it. Otherwise
     * showAd would report AD_NOT_LOADED. The type must match the registered ad's type, because
     * that is the cache key.
     */
    private fun show(placementId: String, type: PlacementType, host: Activity, adListener: PrivonorAdShowListener) {
        PrivonorWave.loadAd(placementId, adListener)
        waitFor("$placementId loaded") { SdkInstance.sdkInstance.metadataRepository.getCachedAd(placementId, type) != null }
        PrivonorWave.showAd(host, placementId)
    }

    @Test
    fun run() {
        // The first three bids are the SDK's own, and the last two are won by other networks.
        server.register(
            ad("home_banner", PlacementType.BANNER, "<a href=\"https://click.example/c?landing=https://zoo.example/\">Zoo</a>"),
            ad("level_end", PlacementType.VIDEO_INTERSTITIAL, "<html><body>MRAID ad</body></html>"),
            ad("bonus_video", PlacementType.VIDEO_REWARDED, vast),
            ad("pangle_end", PlacementType.VIDEO_INTERSTITIAL, "pangle markup", AdvancedBidding.PANGLE),
            ad("vungle_end", PlacementType.VIDEO_INTERSTITIAL, "vungle markup", AdvancedBidding.VUNGLE),
        )
        val app = RuntimeEnvironment.getApplication()
        // The server URL and the network app ids go into the app's manifest metadata before
        // initialize is called.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString(PrivonorWave.SERVER_URL_KEY, server.url)
            putString(SdkInstance.PANGLE_APP_ID_KEY, "zoologic-pangle")
            putString(SdkInstance.VUNGLE_APP_ID_KEY, "zoologic-vungle")
        }
        PrivonorWave.initialize(app)
        say("initialized with the ad server at ${server.url}")
        // setup drives the host activity through create, start and resume.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        var bannerLoaded = false
        // The banner is loaded through the handler, and the flag tells waitFor when
        // onBannerAdLoaded has run.
        SdkInstance.sdkInstance.bannerAdHandler.loadBanner(host, "home_banner", PrivonorBannerConfig(), object : PrivonorBannerAdListener {
            override fun onBannerAdLoaded() = say("banner listener: onBannerAdLoaded").also { bannerLoaded = true }
            override fun onBannerAdShown() = say("banner listener: onBannerAdShown")
            override fun onBannerAdDismissed() = say("banner listener: onBannerAdDismissed")
            override fun onBannerAdLoadFailed(exception: Exception) = say("banner listener: onBannerAdLoadFailed ${exception.message}")
        })
        waitFor("banner") { bannerLoaded }
        // single() fails unless exactly one WebView was mounted in the host's window.
        val banner = webViews(host.window.decorView).single()
        say("banner mounted: ${shadowOf(banner).lastLoadDataWithBaseURL.data}")
        // Robolectric renders no page, so the page-finished call that the SDK waits for is made by
        // hand.
        shadowOf(banner).webViewClient.onPageFinished(banner, "https://banner.example/")
        follow(banner, "https://click.example/c?landing=https://zoo.example/")
        // peek leaves the click's intent queued, and the next line takes it off. The MRAID step
        // below then reads its own intent, not this one.
        waitFor("banner click") { shadowOf(host).peekNextStartedActivity()?.action == android.content.Intent.ACTION_VIEW }
        say("banner link opened: ${shadowOf(host).nextStartedActivity.dataString}")

        show("level_end", PlacementType.VIDEO_INTERSTITIAL, host, interstitialListener)
        // Builds the ad activity from the intent that showAd started on the host.
        val mraid = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val engine = SdkInstance.sdkInstance.mraidEngine
        // Waits until the MRAID engine's WebView has received markup; its WebView may be null
        // until then.
        waitFor("MRAID markup") { engine.webView?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        shadowOf(engine.webView).webViewClient.onPageFinished(engine.webView, "https://ad.example/")
        val close = mraid.get().findViewById<View>(R.id.close)!!
        say("MRAID interstitial shown; waiting for the countdown")
        // The close button stays hidden during the countdown, and this waits for it within
        // waitFor's 15 s.
        waitFor("close button") { close.visibility == View.VISIBLE }
        close.performClick()
        waitFor("MRAID close") { mraid.get().isFinishing }
        say("MRAID interstitial closed")

        show("bonus_video", PlacementType.VIDEO_REWARDED, host, listener)
        val video = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val player = video.get().findViewById<VastPlayer>(R.id.video_player)!!
        waitFor("video") { shadowOf(player.videoView).videoPath != null }
        // ShadowMediaPlayer prepares only a data source whose media info was registered first. The
        // info here is a 30000 ms duration with no preparation delay.
        val mediaPlayer = MediaPlayer().apply {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), ShadowMediaPlayer.MediaInfo(30000, 0))
            setDataSource(VIDEO)
            prepare()
        }
        // The VideoView's duration is set to the same 30000 ms.
        shadowOf(player.videoView).setDuration(30000)
        // Playback is started by calling the prepared listener by hand.
        shadowOf(player.videoView).onPreparedListener.onPrepared(mediaPlayer)
        say("VAST video playing ${shadowOf(player.videoView).videoPath}")
        // The path matches the tracker URL built in vast, so this proves the start event was
        // fired.
        waitFor("video start") { "/vast/start" in server.trackerHits }
        // Ending the video by hand leads to the end card and its close button.
        shadowOf(player.videoView).onCompletionListener.onCompletion(mediaPlayer)
        say("VAST video complete; end card shown")
        video.get().findViewById<View>(R.id.close)!!.performClick()
        waitFor("VAST close") { video.get().isFinishing }

        show("pangle_end", PlacementType.VIDEO_INTERSTITIAL, host, interstitialListener)
        // Polls until the network reports an ad on screen, then closes it.
        waitFor("Pangle ad on screen") { TTFullScreenVideoAd.onScreen() != null }
        TTFullScreenVideoAd.onScreen()!!.close()
        say("Pangle interstitial closed")

        show("vungle_end", PlacementType.VIDEO_INTERSTITIAL, host, interstitialListener)
        // Counts every event kind the server received for vungle_end, and waits for at least
        // three.
        waitFor("Vungle ad end") { server.events.count { it.tracking.placement?.id == "vungle_end" } >= 3 }
        // A short pause and one more idle let trailing callbacks and requests land before the
        // report is printed.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()

        say("the server received:")
        server.adRequests.forEach { say("  ad request for ${it.placement_id}") }
        server.events.forEach { say("  event ${it.event_name} for ${it.tracking.placement?.id}") }
        server.clicks.forEach { say("  S2S click ${it.url}") }
        server.views.forEach { say("  S2S view ${it.url}") }
        server.trackerHits.forEach { say("  tracker GET $it") }
        server.close()
    }

    private companion object {
        /**
         * Used both in the VAST markup and as the ShadowMediaPlayer data source, so the two must
         * stay equal.
         */
        const val VIDEO = "https://cdn.example/bonus.mp4"
    }
}
