/*
 * Runs a callback with the placement id at a fixed rate in seconds on the given executor, first
 * after one full period.
 */
package app.banner

import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal data class BannerRefreshTimer(
    var placementId: String,
    var timerExecutor: ScheduledExecutorService?,
    var refreshFuture: Future<*>?
) {

    fun scheduleRefresh(refreshRate: Long, block: (String) -> Unit) {
        // Only the first call schedules; later calls are ignored even with another rate, and a
        // null executor leaves the future null.
        if (refreshFuture == null) {
            this.refreshFuture = timerExecutor?.scheduleAtFixedRate({
                block(placementId)
            }, refreshRate, refreshRate, TimeUnit.SECONDS)
        }
    }

}
