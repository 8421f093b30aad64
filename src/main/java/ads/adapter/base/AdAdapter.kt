package ads.adapter.base

import app.sentry.SentryReporter
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

/**
 * An ad network as the SDK drives it.
 */
interface AdAdapter {

    object AdBidderMapper {

        /**
         * A bid of the SDK's own demand: its clicks and views go through the S2S service.
         */
        fun isBidder(adResponse: RequestAdResponse): Boolean =
            adResponse.bid_response.bidder == AdvancedBidding.PRIVONOR

        /**
         * A bid that a network's SDK renders and tracks itself: the SDK fires no raw trackers.
         */
        fun isSkipped(adResponse: RequestAdResponse): Boolean = !isBidder(adResponse)

        fun reportError(
            sentryReport: SentryReporter,
            tag: String,
            error: Throwable,
            adResponse: RequestAdResponse?,
        ) {
            sentryReport.report(tag, error, adResponse)
        }
    }
}
