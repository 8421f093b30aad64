package app.banner.common

/**
 * The kind of creative a full-screen ad shows.
 */
enum class AdFormat {
    UNKNOWN,
    MRAID,
    VAST,
    VIDEO,
    STATIC
}
