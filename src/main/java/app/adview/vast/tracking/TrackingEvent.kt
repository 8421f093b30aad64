package app.adview.vast.tracking

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

/**
 * An ad event that may carry where and how the user clicked, with its raw tracker URLs.
 */
class TrackingEvent(
    event: String,
    val clickExtras: TrackRequest.Extras.Click? = null,
    url: List<String> = emptyList(),
) : TrackingEvent2(event, url)
