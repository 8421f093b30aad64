package io.privonor.wave.sdk.banner

/**
 * The host app's listener of a banner placement.
 */
interface PrivonorBannerAdListener {
    fun onBannerAdLoaded()
    fun onBannerAdShown()
    fun onBannerAdDismissed()
    fun onBannerAdLoadFailed(exception: Exception)
}
