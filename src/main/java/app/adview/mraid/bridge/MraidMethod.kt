package app.adview.mraid.bridge

/**
 * The commands a creative sends as mraid://<host> links.
 */
enum class MraidMethod(val mraidHost: String) {
    CLOSE("close"),
    OPEN("open"),
    UNKNOWN("")
}
