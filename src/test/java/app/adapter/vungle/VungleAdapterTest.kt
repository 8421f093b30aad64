/*
 * Runs the Vungle network adapter end to end under Robolectric. Each test registers Vungle-bid ads
 * on the stub ad server and loads them, either through the public load and show calls or through
 * the banner handler. It then checks both the listener callbacks collected in heard and the
 * tracking events the server received. setUp must run first: startSdk passes the Vungle app id
 * setting and fills server and sdk. tearDown closes the server after every test. Full-screen tests
 * go through loadAndShow, while the banner test inspects the view tree and queries the Vungle
 * banner API directly.
 */
package app.adapter.vungle

import android.app.Activity
import android.widget.TextView
import app.core.SdkInstance
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import io.privonor.wave.PrivonorWave
import io.privonor.wave.ad
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.EventName
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.find
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.recordingListener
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
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    /**
     * A copy-on-write list lets callbacks delivered off the test thread append entries while await
     * reads the list from the test thread.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = recordingListener(heard)
    /**
     * Forwards every call to the recording listener but exposes only the show-listener interface,
     * so the reward method of listener cannot be reached through this object.
     */
    private val interstitial = object : io.privonor.wave.sdk.PrivonorAdShowListener by listener {}
    private val bannerListener = object : PrivonorBannerAdListener {
        override fun onBannerAdLoaded() { heard += "loaded" }
        override fun onBannerAdShown() { heard += "shown" }
        override fun onBannerAdDismissed() = Unit
        override fun onBannerAdLoadFailed(exception: Exception) { heard += "failed ${exception.message}" }
    }

    /**
     * Builds a Vungle-bid ad whose network placement is V plus the id. For example, vungle("vb",
     * BANNER) carries markup "vungle vb" and network placement "Vvb", the same pair passed to
     * Banners.canPlayAd below.
     */
    private fun vungle(id: String, type: PlacementType, adm: String = "vungle $id", reward: Float? = null) =
        ad(id, type, adm = adm, bidder = AdvancedBidding.VUNGLE, reward = reward, networkPlacement = "V$id")

    @Before
    fun setUp() {
        // startSdk always writes the server URL; this extra metadata entry adds the Vungle app id
        // next to it.
        startSdk(SdkInstance.VUNGLE_APP_ID_KEY to "vungle-app").let { (s, i) -> server = s; sdk = i }
    }

    @After
    fun tearDown() = server.close()

    private fun events() = server.events.map { it.event_name }

    private fun loadAndShow(id: String, type: PlacementType, adListener: io.privonor.wave.sdk.PrivonorAdShowListener) {
        PrivonorWave.loadAd(id, adListener)
        // Showing is only attempted once the ad is in the metadata cache; await idles the main
        // looper between checks so the load can finish.
        await { sdk.metadataRepository.getCachedAd(id, type) != null }
        PrivonorWave.showAd(Robolectric.buildActivity(Activity::class.java).setup().get(), id)
    }

    @Test
    fun initOnConfigThenAFullScreenAdPlaysIsBilledAndEnds() {
        // No ad has been registered yet, so Vungle is expected to be initialized by SDK startup
        // with the configured app id alone.
        assertTrue(Vungle.isInitialized())
        server.register(vungle("vi", PlacementType.VIDEO_INTERSTITIAL))
        loadAndShow("vi", PlacementType.VIDEO_INTERSTITIAL, interstitial)
        // Callbacks and server events arrive independently, so both are polled before asserting.
        await { "closed" in heard && events().containsAll(listOf(EventName.START, EventName.IMPRESSION, EventName.CLOSE)) }
        // The exact list rules out an error callback or a repeated show or close.
        assertEquals(listOf("shown", "closed"), heard)
        // Closing is expected to remove the cached ad, so the same placement cannot be shown again
        // from cache.
        assertEquals(null, sdk.metadataRepository.getCachedAd("vi", PlacementType.VIDEO_INTERSTITIAL))
    }

    @Test
    fun aRewardedPlacementDeliversItsReward() {
        server.register(vungle("vr", PlacementType.VIDEO_REWARDED, reward = 2f))
        loadAndShow("vr", PlacementType.VIDEO_REWARDED, listener)
        // A reward of 2f reaches the listener as 2.0, so the recorded text is "rewarded 2.0".
        await { "rewarded 2.0" in heard && EventName.REWARD_DELIVERED in events() }
    }

    @Test
    fun emptyMarkupFailsTheLoadAndAPlayErrorDropsTheCachedAd() {
        // Markup of a single space is treated as empty on both the full-screen and the banner
        // path.
        server.register(vungle("ve", PlacementType.VIDEO_INTERSTITIAL, adm = " "), vungle("vbe", PlacementType.BANNER, adm = " "))
        PrivonorWave.loadAd("ve", interstitial)
        await { "error empty markup" in heard }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk.bannerAdHandler.loadBanner(activity, "vbe", PrivonorBannerConfig(), bannerListener)
        await { heard.any { it.startsWith("failed") } }

        val ad = vungle("vp", PlacementType.VIDEO_INTERSTITIAL)
        server.register(ad)
        PrivonorWave.loadAd("vp", interstitial)
        await { sdk.metadataRepository.getCachedAd("vp", PlacementType.VIDEO_INTERSTITIAL) != null }
        val cached = sdk.metadataRepository.getCachedAd("vp", PlacementType.VIDEO_INTERSTITIAL)!!
        // Calls the play listener's error path directly to simulate a failed play of network
        // placement Vvp. The adapter is expected to report "Unable to show Ad" and drop the cached
        // entry.
        VunglePlayListener(sdk.vungleAdapter, cached).onError("Vvp", VungleException(3, "expired"))
        await { "error Unable to show Ad" in heard }
        assertEquals(null, sdk.metadataRepository.getCachedAd("vp", PlacementType.VIDEO_INTERSTITIAL))
    }

    @Test
    fun aLoadedBannerIsMountedShownTrackedAndHides() {
        server.register(vungle("vb", PlacementType.BANNER))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = PrivonorBannerConfig(PrivonorBannerSize.MEDIUM_RECTANGLE)
        sdk.bannerAdHandler.loadBanner(activity, "vb", config, bannerListener)
        var banner: TextView? = null
        // find walks the decor view for the TextView whose text equals the markup, which is how
        // the banner network's view shows up. The view is captured for the click below.
        await { "loaded" in heard && find(activity.window.decorView, "vungle vb")?.also { banner = it } != null }
        // The MREC size checked here corresponds to the MEDIUM_RECTANGLE config passed to
        // loadBanner.
        assertTrue(Banners.canPlayAd("Vvb", "vungle vb", AdConfig.AdSize.VUNGLE_MREC))
        assertTrue(sdk.vungleAdapter.isPlacementShown("vb"))
        await { "shown" in heard && events().containsAll(listOf(EventName.START, EventName.IMPRESSION)) }
        // Clicking the network's view is expected to produce a CLICK event on the server.
        banner!!.performClick()
        await { EventName.CLICK in events() }
        // Hiding is expected to clear the placement's shown state.
        sdk.vungleAdapter.hideBannerAd("vb")
        assertEquals(false, sdk.vungleAdapter.isPlacementShown("vb"))
    }
}
