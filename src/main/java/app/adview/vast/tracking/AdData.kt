package app.adview.vast.tracking

/**
 * The companion end card of a VAST ad: an image ([imageUri]) or an HTML snippet ([htmlResource]),
 * where a click leads and what it pings, and the companion's trackers as upper-cased event name
 * (CREATIVEVIEW, ...) to the first URL given for it.
 */
data class AdData(
    val imageUri: String?,
    val htmlResource: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrl: String?,
    val trackers: Map<String, String>,
)
