package app.vast.player

import app.adview.vast.tracking.TrackingEvent

/**
 * What the video player hands to the ad's view: its tracked events, a click on the video (with the
 * click-through URL), and its end.
 */
internal interface VastEventListener {
    fun handleTrack(track: TrackingEvent)
    fun reloadAd()
    fun onVideoClick(clickThroughUrl: String?)
    fun advanceState()
}
