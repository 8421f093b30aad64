package io.privonor.wave.sdk.banner

/**
 * Banner sizes in dp.
 */
enum class PrivonorBannerSize(val width: Int, val height: Int) {
    MOBILE_LEADERBOARD(320, 50),
    MEDIUM_RECTANGLE(300, 250),
    LEADERBOARD(728, 90);

    companion object {
        /** The size of a bid's width and height; an unknown pair gives MOBILE_LEADERBOARD. */
        fun from(width: Int, height: Int): PrivonorBannerSize =
            values().firstOrNull { it.width == width && it.height == height } ?: MOBILE_LEADERBOARD
    }
}
