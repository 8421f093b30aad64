package app.ads

import app.core.SdkInstance
import app.adview.vast.tracking.TrackingEvent
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.startSdk
import io.privonor.wave.stubs.AdServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Checks how the event tracking repository and the click and view reporter talk to the stub
 * server. It covers which TrackingEvent names map to server events, which URLs are fired as plain
 * tracker hits, and which events are sent only once. It also covers how server-to-server clicks
 * and views behave. setUp starts a fresh SDK and server, and tearDown closes the server. A short
 * sleep after an await gives any extra, unwanted request time to arrive before exact counts are
 * compared.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance

    @Before
    fun setUp() {
        startSdk().let { (s, i) -> server = s; sdk = i }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun trackSendsTheMappedEventAndFiresValidTrackers() {
        val rewarded = ad("p1", PlacementType.VIDEO_REWARDED, reward = 5f)
        // Only the stub's tracker URL is expected to be hit. The malformed entry and about:blank
        // are skipped as trackers, yet all three still travel in the event's urls list.
        val urls = listOf(server.trackerUrl("start"), "not a url", "about:blank")
        // The lowercase name "clicktracking" is expected to map to the CLICK server event.
        sdk.eventTrackingRepository.track(TrackingEvent("clicktracking", url = urls), rewarded)
        sdk.eventTrackingRepository.track(TrackingEvent("REWARD_DELIVERED"), rewarded)

        await { server.events.size == 2 && server.trackerHits.size == 1 }
        assertEquals(listOf(EventName.CLICK, EventName.REWARD_DELIVERED), server.events.map { it.event_name })
        assertEquals(urls, server.events[0].urls)
        // The auction id comes from ad's default of "auction-" plus the placement id.
        assertEquals("auction-p1", server.events[0].tracking.auction_id)
        // A reward of 5f is sent as the string "5.0".
        assertEquals("5.0", server.events[1].reward_amount)
        assertEquals("/start", server.trackerHits.single())
    }

    @Test
    fun onceAndBannerOnlyEventsAreSentOncePerAuction() {
        val banner = ad("b1")
        val interstitial = ad("i1", PlacementType.VIDEO_INTERSTITIAL)
        // Each pair of calls is made twice. START on the interstitial and CLOSE on the banner are
        // expected once, while CLOSE on the interstitial is expected both times, giving four
        // events.
        repeat(2) {
            sdk.eventTrackingRepository.track(TrackingEvent("START"), interstitial)
            sdk.eventTrackingRepository.track(TrackingEvent("CLOSE"), banner)
            sdk.eventTrackingRepository.track(TrackingEvent("CLOSE"), interstitial)
        }
        await { server.events.size == 4 }
        // Gives a late duplicate time to reach the server before the exact list is compared.
        Thread.sleep(200)
        val sent = server.events.map { it.tracking.placement!!.id to it.event_name }
        assertEquals(
            listOf("i1" to EventName.START, "b1" to EventName.CLOSE, "i1" to EventName.CLOSE, "i1" to EventName.CLOSE),
            sent,
        )
    }

    @Test
    fun unmappedEventsReachNoServiceAndSkippedBidsFireNoTrackers() {
        // LOADED has no server event, but its tracker URL is still expected to be fired.
        sdk.eventTrackingRepository.track(TrackingEvent("LOADED", url = listOf(server.trackerUrl("loaded"))), ad("p2"))
        val pangle = ad("p3", bidder = AdvancedBidding.PANGLE)
        // For a Pangle bid, SHOW still reaches the server but its tracker URL is expected not to
        // be hit, since "/show" is absent below.
        sdk.eventTrackingRepository.track(TrackingEvent("SHOW", url = listOf(server.trackerUrl("show"))), pangle)
        // Impression URLs are fired directly without a server event.
        sdk.eventTrackingRepository.trackImpressions(listOf(server.trackerUrl("imp")))

        await { server.events.size == 1 && server.trackerHits.size == 2 }
        Thread.sleep(200)
        assertEquals(EventName.SHOW, server.events.single().event_name)
        assertEquals(setOf("/loaded", "/imp"), server.trackerHits.toSet())
    }

    @Test
    fun s2sClickAndViewReachTheServerAndARepeatedViewIsReported() {
        val ad = ad("p4")
        // sendClick returns at once with the landing parameter of the click URL as its url.
        val click = sdk.clickViewReporter.sendClick("https://click.example/c?landing=https://shop.example/", ad)
        assertEquals("https://shop.example/", click.url)

        sdk.clickViewReporter.sendView("https://view.example/v", ad)
        // The second view with the same URL and ad is expected not to be sent. Instead, it is
        // logged with the FAIL_S2S_VIEW prefix under the PrivonorWave tag.
        sdk.clickViewReporter.sendView("https://view.example/v", ad)
        await { server.views.size == 1 }
        Thread.sleep(200)
        assertEquals(1, server.views.size)
        assertEquals("p4", server.clicks.single().tracking.placement!!.id)
        assertTrue(ShadowLog.getLogsForTag("PrivonorWave").any { it.msg.startsWith("FAIL_S2S_VIEW") })
    }
}
