package io.privonor.wave

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import app.core.SdkInstance
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse.Placement
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.stubs.AdServerStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the ad server stand-in, points the app's setting at it and initializes the SDK.
 */
fun startSdk(vararg settings: Pair<String, String>): Pair<AdServerStub, SdkInstance> {
    val server = AdServerStub().start()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
        Bundle().apply {
            putString(PrivonorWave.SERVER_URL_KEY, server.url)
            settings.forEach { (key, value) -> putString(key, value) }
        }
    PrivonorWave.initialize(app)
    return server to SdkInstance.sdkInstance
}

fun ad(
    placementId: String,
    type: PlacementType = PlacementType.BANNER,
    auctionId: String = "auction-$placementId",
    adm: String = "<html><body>ad</body></html>",
    bidder: AdvancedBidding = AdvancedBidding.PRIVONOR,
    reward: Float? = null,
    networkPlacement: String? = null,
) = RequestAdResponse(
    request_id = "request-$auctionId",
    placement = Placement(placementId, type, reward?.let { RequestAdResponse.Reward(it) }),
    bid_response = BidResponse(id = auctionId, adm = adm, bidder = bidder),
    pangle = networkPlacement?.takeIf { bidder == AdvancedBidding.PANGLE }?.let { RequestAdResponse.NetworkPlacement(it) },
    vungle = networkPlacement?.takeIf { bidder == AdvancedBidding.VUNGLE }?.let { RequestAdResponse.NetworkPlacement(it) },
)

/** Waits for work on the SDK's threads, running the main looper meanwhile. */
fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Lets the SDK's threads and the main looper run for a while. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    await(ms + 1000) { System.currentTimeMillis() > end }
}

/** A full-screen listener that writes what it hears into [heard]. */
fun recordingListener(heard: MutableList<String>) = object : PrivonorRewardedAdShowListener {
    override fun onShow() { heard += "shown" }
    override fun onClose() { heard += "closed" }
    override fun onError(exception: Exception) { heard += "error ${exception.message}" }
    override fun onAdRewarded(reward: Float) { heard += "rewarded $reward" }
}

/** A followed link, as a WebView hands it to its client. */
fun linkRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The text view under [view] that shows [text], as a banner network's view does. */
fun find(view: View, text: String): TextView? = when (view) {
    is TextView -> view.takeIf { it.text == text }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}
