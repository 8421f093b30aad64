package app.ad.sdk.presentation.mraid.bridge

/**
 * The MRAID states a creative is told about.
 */
enum class MraidState(val jsName: String) {
    DEFAULT("default")
}
