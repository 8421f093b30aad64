package app.adview.vast.tracking

import io.privonor.wave.api.event_tracker.service.v1.TrackRequest

/**
 * An ad event that may carry where and how the user clicked.
 */
class TrackingEvent(event: String, val clickExtras: TrackRequest.Extras.Click? = null) : TrackingEvent2(event)
