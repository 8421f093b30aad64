/*
 * Starts the SDK under Robolectric with a Pangle app id and a stub ad server, then drives
 * Pangle-bid banner, interstitial and rewarded placements end to end. Listener callbacks and
 * impressions land as strings in heard. Each test waits with await until the expected strings,
 * cache state or server-side event names appear.
 */
package ads.pangle.adapter

import android.app.Activity
import android.widget.TextView
import app.cache.CacheableAdResponse
import app.core.SdkInstance
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import io.privonor.wave.PrivonorWave
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.find
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.recordingListener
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
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PangleAdapterTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    /**
     * A thread-safe list, since callbacks can add to it while await reads it.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = recordingListener(heard)
    /**
     * Not a rewarded listener, so loadAd treats its placement as an interstitial; the rewarded
     * test passes listener itself.
     */
    private val interstitial = object : io.privonor.wave.sdk.PrivonorAdShowListener by listener {}

    /**
     * For id "pb" this gives markup "pangle pb" and network placement "980pb"; the banner test
     * finds its view by that markup.
     */
    private fun pangle(id: String, type: PlacementType, adm: String = "pangle $id", reward: Float? = null) =
        ad(id, type, adm = adm, bidder = AdvancedBidding.PANGLE, reward = reward, networkPlacement = "980$id")

    @Before
    fun setUp() {
        startSdk(SdkInstance.PANGLE_APP_ID_KEY to "pangle-app").let { (s, i) -> server = s; sdk = i }
        // Each impression is recorded as "impression <placementId>".
        sdk.dispatcher.impressionListeners += PrivonorImpressionDataListener { heard += "impression ${it.placementId}" }
    }

    @After
    fun tearDown() = server.close()

    private fun events() = server.events.map { it.event_name }

    @Test
    fun initOnConfigThenABannerRendersIsMountedAndTracksItsClick() {
        // Pangle is already initialised from the app id passed in setUp.
        assertTrue(TTAdSdk.isInitSuccess())
        server.register(pangle("pb", PlacementType.BANNER))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk.bannerAdHandler.loadBanner(activity, "pb", PrivonorBannerConfig(), object : PrivonorBannerAdListener {
            override fun onBannerAdLoaded() { heard += "loaded" }
            override fun onBannerAdShown() = Unit
            override fun onBannerAdDismissed() = Unit
            override fun onBannerAdLoadFailed(exception: Exception) { heard += "failed" }
        })
        var banner: TextView? = null
        // Waits for the load callback and for the window to hold a view showing the ad's markup,
        // which is kept for the click.
        await { "loaded" in heard && find(activity.window.decorView, "pangle pb")?.also { banner = it } != null }
        banner!!.performClick()
        // The click must reach the server as a CLICK event.
        await { EventName.CLICK in events() }
    }

    @Test
    fun anInterstitialIsShownTrackedAndDismissedOnClose() {
        server.register(pangle("pi", PlacementType.VIDEO_INTERSTITIAL))
        PrivonorWave.loadAd("pi", interstitial)
        // Loaded means cached by the SDK under this placement and type.
        await { sdk.metadataRepository.getCachedAd("pi", PlacementType.VIDEO_INTERSTITIAL) != null }
        PrivonorWave.showAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "pi")
        await { "shown" in heard && "impression pi" in heard }
        // onScreen gives the Pangle ad now shown; closing it should bring onClose and the START,
        // IMPRESSION and CLOSE events.
        TTFullScreenVideoAd.onScreen()!!.close()
        await { "closed" in heard && events().containsAll(listOf(EventName.START, EventName.IMPRESSION, EventName.CLOSE)) }
        // A closed ad no longer stays in the cache.
        assertNull(sdk.metadataRepository.getCachedAd("pi", PlacementType.VIDEO_INTERSTITIAL))
    }

    @Test
    fun aVerifiedRewardOfARewardedPlacementIsDelivered() {
        server.register(pangle("pr", PlacementType.VIDEO_REWARDED, reward = 3f))
        PrivonorWave.loadAd("pr", listener)
        await { sdk.metadataRepository.getCachedAd("pr", PlacementType.VIDEO_REWARDED) != null }
        PrivonorWave.showAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "pr")
        await { "shown" in heard }
        TTRewardVideoAd.onScreen()!!.close()
        // The 3f reward from the bid reaches the listener as "rewarded 3.0" and the server as
        // REWARD_DELIVERED.
        await { "rewarded 3.0" in heard && EventName.REWARD_DELIVERED in events() }
    }

    @Test
    fun emptyMarkupFailsTheLoadAndAShowWithNoLoadedAdDropsTheCachedAd() {
        // Empty markup makes the Pangle load fail with the message awaited below.
        val empty = pangle("pe", PlacementType.VIDEO_INTERSTITIAL, adm = "")
        server.register(empty)
        PrivonorWave.loadAd("pe", interstitial)
        await { "error Failed to load Pangle INT Ad" in heard }

        // A cached ad that the network has not loaded: the show loads it again, which fails.
        sdk.metadataRepository.cacheAd(CacheableAdResponse("pe", empty.request_id, empty, System.currentTimeMillis()))
        PrivonorWave.showAd(Robolectric.buildActivity(Activity::class.java).setup().get(), "pe")
        await { "error Unable to show Ad" in heard }
        // The failed show also removes the cached ad.
        assertEquals(null, sdk.metadataRepository.getCachedAd("pe", PlacementType.VIDEO_INTERSTITIAL))
    }
}
