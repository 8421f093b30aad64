/*
 * Writes error reports to Logcat. The level-based report logs a warning or an error, and the
 * ad-based one always logs an error. When a response is given, the ad-based report adds the
 * placement and auction ids.
 */
package app.sentry

import app.log.Logger
import app.reporting.level.LogLevel
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * The SDK's SentryReporter: reports are written to the log; there is no remote error service.
 */
class ErrorReporter : SentryReporter {

    override fun report(tag: String, error: Throwable, level: LogLevel) {
        when (level) {
            LogLevel.WARNING -> Logger.warning("$tag: ${error.message}", error)
            LogLevel.ERROR -> Logger.error("$tag: ${error.message}", error)
        }
    }

    override fun report(tag: String?, error: Throwable, response: RequestAdResponse?, otherData: Map<String, String>?) {
        // With placement id p1 and bid id b2 this gives " placement: p1 auction: b2"; with no
        // response it is empty.
        val ad = response?.let { " placement: ${it.placement.id} auction: ${it.bid_response.id}" } ?: ""
        Logger.error("$tag:$ad ${otherData ?: ""} ${error.message}", error)
    }
}
