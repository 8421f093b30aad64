package app.adview.vast.tracking

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

/**
 * An ad event by its name (START, CLICKTRACKING, ...) with the creative's raw tracker URLs for it;
 * a click may carry where and how the user clicked.
 */
open class TrackingEvent(
    val event: String,
    val clickExtras: TrackRequest.Extras.Click? = null,
    val url: List<String> = emptyList(),
) {
    override fun toString(): String = "TrackingEvent(event=$event, url=$url)"
}
