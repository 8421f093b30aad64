/*
 * Supplies an AdViewRepository whose handleAdResponse ignores every response, null included, while
 * passing all five collaborators unchanged to the base class constructor.
 */
package app.vast.ui.handler

import app.ads.AdListenerDispatcher
import app.ads.BillingRepository
import app.ads.ClickViewReporter
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.adview.state.AdViewRepository
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

internal class AdResponseStub(
    metadataRepository: MetadataRepository,
    billingRepository: BillingRepository,
    eventTrackingRepository: EventTrackingRepository,
    s2sRepository: ClickViewReporter,
    notifyRepository: AdListenerDispatcher
) : AdViewRepository(
    metadataRepository,
    billingRepository,
    eventTrackingRepository,
    s2sRepository,
    notifyRepository
) {
    /**
     * Does nothing and does not call super, so no response is handled through this class.
     */
    override fun handleAdResponse(response: RequestAdResponse?) {
    }
}
