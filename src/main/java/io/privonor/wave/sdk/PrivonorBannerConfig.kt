package io.privonor.wave.sdk

import io.privonor.wave.sdk.banner.PrivonorBannerSize

/**
 * How the host app wants a banner: its size and where it sits on the screen.
 */
data class PrivonorBannerConfig(
    val bannerSize: PrivonorBannerSize = PrivonorBannerSize.MOBILE_LEADERBOARD,
    val bannerPosition: Position = Position.BOTTOM,
) {
    enum class Position { TOP, CENTER, BOTTOM }
}
