package app.adview.vast.tracking

/**
 * A SHOW of one part of the ad, told apart by [value] (a TrackRequest click location number).
 */
class ShowTrackingEvent(val value: Int) : TrackingEvent("SHOW")
