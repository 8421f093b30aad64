package io.privonor.wave.sdk

import io.privonor.wave.api.shared.placement.v1.PlacementType

/**
 * The host app's listener of an interstitial ad.
 */
interface PrivonorAdShowListener {
    fun onShow()
    fun onClose()
    fun onError(exception: Exception)
}

/**
 * The host app's listener of a rewarded ad.
 */
interface PrivonorRewardedAdShowListener : PrivonorAdShowListener {
    fun onAdRewarded(reward: Float)
}

/**
 * An ad that was seen, as the host app's impression listeners get it.
 */
data class PrivonorAdImpression(
    val placementId: String,
    val placementType: PlacementType,
    val requestId: String,
    val auctionId: String,
)

fun interface PrivonorImpressionDataListener {
    fun onImpression(impression: PrivonorAdImpression)
}
