/*
 * Runs interstitial and rewarded full-screen ads through the MRAID path. show() loads an ad
 * through the public SDK and waits for the cache. It then shows the ad from a host activity and
 * starts WaveAdViewActivity itself from the intent the host launched, since Robolectric only
 * records started activities. Tests then simulate the page finishing and links being followed
 * through the shadow of the engine's WebView. They check listener callbacks, server events, clicks
 * and whether the activity finishes. setUp registers interstitial i1 and rewarded r1 with a reward
 * of 5.
 */
package io.privonor.wave.ui.adview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import app.core.SdkInstance
import io.privonor.wave.PrivonorWave
import io.privonor.wave.R
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.recordingListener
import io.privonor.wave.linkRequest
import io.privonor.wave.startSdk
import io.privonor.wave.stubs.AdServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MraidAdTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = recordingListener(heard)

    /**
     * Forwards to the recording listener but exposes only the show-listener interface, so its
     * reward method is not reachable here.
     */
    private val interstitial = object : PrivonorAdShowListener by listener {}

    @Before
    fun setUp() {
        startSdk().let { (s, i) -> server = s; sdk = i }
        server.register(
            ad("i1", PlacementType.VIDEO_INTERSTITIAL, adm = "<html>mraid i1</html>"),
            ad("r1", PlacementType.VIDEO_REWARDED, adm = "<html>mraid r1</html>", reward = 5f),
        )
    }

    @After
    fun tearDown() = server.close()

    private fun show(placementId: String, type: PlacementType): ActivityController<WaveAdViewActivity> {
        // Rewarded loads get the full recording listener; interstitial loads get the show-only
        // wrapper.
        PrivonorWave.loadAd(placementId, if (type == PlacementType.VIDEO_REWARDED) listener else interstitial)
        await { sdk.metadataRepository.getCachedAd(placementId, type) != null }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrivonorWave.showAd(host, placementId)
        val controller = Robolectric.buildActivity(WaveAdViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Waits until the engine's WebView has received markup, the point at which the ad is ready
        // to be driven.
        await { sdk.mraidEngine.webView?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        return controller
    }

    private fun pageFinished(): WebView {
        val webView = sdk.mraidEngine.webView!!
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://ad.example/")
        return webView
    }

    private fun follow(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
        webView,
        linkRequest(url),
    )

    private fun events() = server.events.map { it.event_name }

    @Test
    fun anInterstitialShowsItsMarkupCountsDownAndCloses() {
        val controller = show("i1", PlacementType.VIDEO_INTERSTITIAL)
        assertEquals("<html>mraid i1</html>", shadowOf(sdk.mraidEngine.webView).lastLoadDataWithBaseURL.data)
        pageFinished()
        await { "shown" in heard && EventName.START in events() }

        val close = controller.get().findViewById<View>(R.id.close)!!
        // The close button stays hidden during the countdown, hence the longer timeout before it
        // becomes visible.
        await(15000) { close.visibility == View.VISIBLE }
        close.performClick()
        await { "closed" in heard && EventName.CLOSE in events() }
        assertTrue(controller.get().isFinishing)
        // Closing is expected to remove the ad from the cache.
        assertEquals(null, sdk.metadataRepository.getCachedAd("i1", PlacementType.VIDEO_INTERSTITIAL))
    }

    @Test
    fun aRewardedAdClosedByItsCreativeDeliversTheReward() {
        val controller = show("r1", PlacementType.VIDEO_REWARDED)
        val webView = pageFinished()
        assertTrue(follow(webView, "mraid://close"))
        await { "rewarded 5.0" in heard && EventName.REWARD_DELIVERED in events() && EventName.CLOSE in events() }
        // A set is compared because the order of shown, closed and reward entries is not asserted.
        assertEquals(setOf("shown", "closed", "rewarded 5.0"), heard.toSet())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun mraidOpenIsTrackedAndOpensTheResolvedUrlOnceAndUnknownCommandsComplete() {
        val controller = show("i1", PlacementType.VIDEO_INTERSTITIAL)
        val webView = pageFinished()
        // The encoded target is decoded and its landing parameter opened. The second open is
        // expected to add no server click, since exactly one is asserted below.
        follow(webView, "mraid://open?url=" + Uri.encode("https://click.example/c?landing=https://shop.example/"))
        follow(webView, "mraid://open?url=https://other.example/")
        var opened: Intent? = null
        await { shadowOf(controller.get()).nextStartedActivity?.also { opened = it } != null }
        assertEquals("https://shop.example/", opened!!.dataString)
        await { EventName.CLICK in events() }
        assertEquals(1, server.clicks.size)

        follow(webView, "mraid://expand")
        // An unknown command is expected to be answered with an empty callComplete so the
        // creative's bridge call finishes.
        assertEquals("privonorBridge.callComplete('')", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun anOrdinaryLinkIsTrackedAndOpenedWithItsWholeUrl() {
        val controller = show("i1", PlacementType.VIDEO_INTERSTITIAL)
        val link = "https://click.example/c?landing=https://shop.example/"
        // An ordinary https link is also intercepted. The server event carries the whole link,
        // while the opened intent carries only the landing URL.
        assertTrue(follow(pageFinished(), link))
        var opened: Intent? = null
        await { shadowOf(controller.get()).nextStartedActivity?.also { opened = it } != null }
        assertEquals("https://shop.example/", opened!!.dataString)
        await { server.events.any { it.event_name == EventName.CLICK && it.urls == listOf(link) } }
    }

    @Test
    fun aMissingOrUnknownAdTypeIsReportedAndFinishes() {
        // null leaves the adViewType extra unset, and BANNER is not a full-screen type. Each case
        // is expected to finish the activity and log MISSING_AD_TYPE, giving two log entries.
        for (type in listOf(null, "BANNER")) {
            val intent = Intent(sdk.context, WaveAdViewActivity::class.java).putExtra("Privonor_Ad_Placement_Id", "i1")
            type?.let { intent.putExtra("adViewType", it) }
            val controller = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup()
            assertTrue(controller.get().isFinishing)
        }
        assertEquals(2, ShadowLog.getLogsForTag("PrivonorWave").count { it.msg.startsWith("MISSING_AD_TYPE") })
    }
}
