package app.vast.player

/**
 * What the video player reports to its container.
 */
sealed class VastStatus {
    class Error(val message: String) : VastStatus()
    class Mute(val unmuted: Boolean) : VastStatus()

    /** Playback position and duration in milliseconds. */
    class Progress(val position: Int, val duration: Int) : VastStatus()

    /** The video has started. */
    object Ready : VastStatus()
}
