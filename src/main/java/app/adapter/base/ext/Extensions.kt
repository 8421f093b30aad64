package app.adapter.base.ext

import app.banner.BannerViewHolder
import app.sentry.SentryReporter
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/** The network that won the auction, which picks the adapter. */
fun RequestAdResponse.toBidding(): AdvancedBidding = bid_response.bidder

/** Auto refresh may run: the publisher has not stopped it. */
internal fun BannerViewHolder.isTimerRunning(): Boolean = !refreshStoppedByPub

/** Cancels the scheduled refresh, so that a later one can be scheduled anew. */
internal fun BannerViewHolder.stopRefreshTimer() {
    bannerRefreshTimer?.let {
        it.refreshFuture?.cancel(false)
        it.refreshFuture = null
    }
}

fun SentryReporter.reportError(tag: String, error: Throwable, response: RequestAdResponse?) =
    report(tag, error, response)
