/*
 * Drives the banner handler against the stub server inside a Robolectric activity. Loading is
 * expected to mount a WebView holding the bid markup. Page-finished and link callbacks are invoked
 * by hand through the WebView's shadow. The tests check view reports, tracking events, ad
 * requests, refresh, lifecycle tracking and removal. setUp starts a fresh SDK and a set-up
 * activity controller. load() is the shared path: it waits for the loaded callback and expects
 * exactly one WebView in the window. Every ad uses placement b1 and differs only by auction id,
 * refresh rate, and the link and view URL built from it.
 */
package app.banner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.core.SdkInstance
import app.error.AdError
import app.ui.dpToPx
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.await
import io.privonor.wave.idleFor
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.linkRequest
import io.privonor.wave.startSdk
import io.privonor.wave.stubs.AdServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    private lateinit var controller: ActivityController<Activity>
    private val heard = CopyOnWriteArrayList<String>()

    private val listener = object : PrivonorBannerAdListener {
        override fun onBannerAdLoaded() { heard += "loaded" }
        override fun onBannerAdShown() { heard += "shown" }
        override fun onBannerAdDismissed() { heard += "dismissed" }
        // The cast means every load failure here is expected to be an AdError; the recorded text
        // ends with its error code.
        override fun onBannerAdLoadFailed(exception: Exception) { heard += "failed ${(exception as AdError).errorCode}" }
    }

    private fun banner(auctionId: String, refreshSeconds: Long? = null) = ad("b1", auctionId = auctionId).let {
        it.copy(
            banner_refresh_rate_seconds = refreshSeconds,
            bid_response = it.bid_response.copy(
                adm = "<a href=\"https://click.example/c?landing=https://shop.example/\">$auctionId</a>",
                ext = RequestAdResponse.Ext(RequestAdResponse.PrivonorExt(view_url = "https://view.example/$auctionId")),
            ),
        )
    }

    @Before
    fun setUp() {
        startSdk().let { (s, i) -> server = s; sdk = i }
        controller = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Recursively collects every WebView under the decor view, descending through each ViewGroup's
     * children in order.
     */
    private fun webViews(view: View = controller.get().window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun load(): WebView {
        sdk.bannerAdHandler.loadBanner(controller.get(), "b1", PrivonorBannerConfig(), listener)
        await { "loaded" in heard }
        return webViews().single()
    }

    @Test
    fun loadMountsTheMarkupAndTheFinishedPageTracksStartAndView() {
        server.register(banner("a1"))
        val webView = load()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains(">a1</a>"))
        // The default banner config is expected to size the WebView at 320 by 50 dp.
        assertEquals(dpToPx(320) to dpToPx(50), webView.layoutParams.width to webView.layoutParams.height)

        // Robolectric renders no page, so finishing is simulated here. This is what should trigger
        // the view report and the START event.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://banner.example/a1")
        await { server.views.size == 1 && server.events.any { it.event_name == EventName.START } }
        assertEquals("https://view.example/a1", server.views.single().url)
        // Exactly one ad request was made for this single load.
        assertEquals(1, server.adRequests.size)
    }

    @Test
    fun aSecondLoadWhileOneRunsAndAnEmptyPlacementRequestNothing() {
        server.register(banner("a1"))
        // An empty placement id is expected to fail at once with MISSING_PLACEMENT_ID and make no
        // request.
        sdk.bannerAdHandler.loadBanner(controller.get(), "", PrivonorBannerConfig(), listener)
        sdk.bannerAdHandler.loadBanner(controller.get(), "b1", PrivonorBannerConfig(), listener)
        // A second load of b1 while the first still runs is expected to be dropped without any
        // callback or request.
        sdk.bannerAdHandler.loadBanner(controller.get(), "b1", PrivonorBannerConfig(), listener)
        await { "loaded" in heard }
        // Gives a late second loaded callback or request time to show up before the exact checks.
        Thread.sleep(200)
        assertEquals(listOf("failed MISSING_PLACEMENT_ID", "loaded"), heard)
        assertEquals(1, server.adRequests.size)
    }

    @Test
    fun aFollowedLinkIsTrackedResolvedByTheServerAndOpened() {
        server.register(banner("a1"))
        val webView = load()
        val request = linkRequest("https://click.example/c?landing=https://shop.example/")
        // True means the client handles the link instead of letting the WebView navigate.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))

        var opened: Intent? = null
        // The opened intent carries only the landing parameter, while the click itself reaches the
        // server with auction id a1.
        await { shadowOf(controller.get()).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://shop.example/", opened!!.dataString)
        assertEquals("a1", server.clicks.single().tracking.auction_id)
        await { server.events.any { it.event_name == EventName.CLICK } }
    }

    @Test
    fun aShownBannerRefreshesUntilThePublisherDisablesItAndAgainOnceEnabled() {
        // Both ads refresh every second; the test expects a2 to be served by the first refresh.
        server.register(banner("a1", refreshSeconds = 1), banner("a2", refreshSeconds = 1))
        load()
        sdk.bannerAdHandler.showBanner("b1")
        // A COMPLETE event for a1 marks it being replaced by a refresh; the longer timeout leaves
        // room for the refresh interval.
        await(8000) { server.events.any { it.event_name == EventName.COMPLETE && it.tracking.auction_id == "a1" } }
        assertTrue(server.adRequests.size >= 2)
        assertEquals("a2", sdk.metadataRepository.getCachedAd("b1", PlacementType.BANNER)!!.response.bid_response.id)

        sdk.bannerAdHandler.disableRefresh("b1")
        // The first short idle lets a request already in flight land before counting. The next 2.5
        // s, more than two refresh periods, must then add no request.
        idleFor(300)
        val requests = server.adRequests.size
        idleFor(2500)
        assertEquals(requests, server.adRequests.size)

        sdk.bannerAdHandler.enableRefresh("b1")
        await { server.adRequests.size > requests }
    }

    @Test
    fun lifecycleTracksPauseAndResumeAndDestroyRemovesTheBanner() {
        server.register(banner("a1"))
        load()
        // Pausing and resuming the activity is expected to produce PAUSE and RESUME events.
        controller.pause()
        controller.resume()
        await { server.events.map { it.event_name }.containsAll(listOf(EventName.PAUSE, EventName.RESUME)) }

        // A refresh with no further ad registered is expected to dismiss the banner, clear its
        // cache entry and remove its WebView.
        sdk.bannerAdHandler.refreshBanner("b1")
        await { "dismissed" in heard }
        await { sdk.metadataRepository.getCachedAd("b1", PlacementType.BANNER) == null }
        assertTrue(webViews().isEmpty())

        server.register(banner("a2"))
        heard.clear()
        load()
        // Destroying the activity is expected to drop the banner's view holder.
        controller.pause().stop().destroy()
        assertNull(sdk.bannerViewHandler.getBannerViewHolder("b1"))
    }
}
