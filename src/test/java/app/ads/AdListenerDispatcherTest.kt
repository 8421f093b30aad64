/*
 * Checks that the SDK's dispatcher routes each notification to the listener registered for its
 * placement. There is one rewarded listener, banner listeners keyed by placement id in
 * _bannerListeners, and a list of impression listeners. The test waits for heard to grow after
 * most notifications, so the final list proves both routing and order. For the three calls after
 * the fifth entry, it waits instead on the completion callback passed to notifyAdError.
 */
package app.ads

import app.core.SdkInstance
import io.privonor.wave.ad
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.await
import io.privonor.wave.sdk.PrivonorAdImpression
import io.privonor.wave.sdk.PrivonorImpressionDataListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.startSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdListenerDispatcherTest {
    private val heard = CopyOnWriteArrayList<String>()

    private val rewarded = object : PrivonorRewardedAdShowListener {
        override fun onShow() { heard += "rewarded shown" }
        override fun onClose() { heard += "rewarded closed" }
        override fun onError(exception: Exception) { heard += "rewarded error ${exception.message}" }
        override fun onAdRewarded(reward: Float) { heard += "rewarded $reward" }
    }

    private fun banner(id: String) = object : PrivonorBannerAdListener {
        override fun onBannerAdLoaded() { heard += "$id loaded" }
        override fun onBannerAdShown() { heard += "$id shown" }
        override fun onBannerAdDismissed() { heard += "$id dismissed" }
        override fun onBannerAdLoadFailed(exception: Exception) { heard += "$id failed ${exception.message}" }
    }

    @Test
    fun noticesReachTheListenerOfTheirPlacement() {
        val server = startSdk().first
        // Reads the singleton that startSdk initialized. The server returned by startSdk is closed
        // before the final assertion.
        val dispatcher = SdkInstance.sdkInstance.dispatcher
        dispatcher.rewardedListener = rewarded
        dispatcher._bannerListeners["b1"] = banner("b1")
        dispatcher._bannerListeners["b2"] = banner("b2")
        dispatcher.impressionListeners += PrivonorImpressionDataListener { heard += "impression ${it.placementId}" }

        val rewardedAd = ad("r1", PlacementType.VIDEO_REWARDED)
        dispatcher.notifyAdShown(rewardedAd)
        await { heard.size == 1 }
        // ad("b1") defaults to the BANNER type, so this shown notice is expected to reach b1's
        // banner listener rather than the rewarded one.
        dispatcher.notifyAdShown(ad("b1"))
        await { heard.size == 2 }
        dispatcher.notifyBannerLoaded("b2")
        await { heard.size == 3 }
        dispatcher.notifyAdDismissed(ad("b2"))
        await { heard.size == 4 }
        // An error is routed by type and placement id: VIDEO_REWARDED here goes to the rewarded
        // listener as "rewarded error no fill".
        dispatcher.notifyAdError(Exception("no fill"), PlacementType.VIDEO_REWARDED, "r1")
        await { heard.size == 5 }
        // A null reward is expected to reach the listener as 0.0.
        dispatcher.notifyRewarded(null)
        dispatcher.notifyImpression(PrivonorAdImpression("r1", PlacementType.VIDEO_REWARDED, "q", "a"))
        var done = false
        // Waiting on this flag replaces a size check for entries six to eight. The expected list
        // places "b1 failed gone" after the reward and impression entries.
        dispatcher.notifyAdError(Exception("gone"), PlacementType.BANNER, "b1") { done = true }
        await { done }
        // The same rewarded ad that was shown earlier is dismissed, which is expected to call
        // onClose on the rewarded listener.
        dispatcher.notifyAdDismissed(rewardedAd)
        await { heard.size == 9 }
        server.close()

        assertEquals(
            listOf(
                "rewarded shown", "b1 shown", "b2 loaded", "b2 dismissed", "rewarded error no fill",
                "rewarded 0.0", "impression r1", "b1 failed gone", "rewarded closed",
            ),
            heard,
        )
    }
}
