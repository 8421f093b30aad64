package app.adview.vast.tracking

/**
 * An ad event by its name (START, CLICKTRACKING, ...) with the creative's raw tracker URLs for it.
 */
open class TrackingEvent2(val event: String, val url: List<String> = emptyList()) {
    override fun toString(): String = "TrackingEvent2(event=$event, url=$url)"
}
