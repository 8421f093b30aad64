package app.sentry

import app.reporting.level.LogLevel
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * Reports the SDK's errors with a tag, the ad they concern and extra data.
 */
interface SentryReporter {

    fun report(tag: String, error: Throwable, level: LogLevel)

    fun report(
        tag: String?,
        error: Throwable,
        response: RequestAdResponse? = null,
        otherData: Map<String, String>? = null,
    )
}
