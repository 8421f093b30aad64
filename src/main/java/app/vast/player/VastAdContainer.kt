package app.vast.player

/**
 * The view that holds the video player and follows its status.
 */
interface VastAdContainer {
    fun onStatusChanged(status: VastStatus)
}
