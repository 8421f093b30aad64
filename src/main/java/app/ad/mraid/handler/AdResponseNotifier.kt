/*
 * Forwards the shown, dismissed and reward callbacks unchanged to the AdListenerDispatcher it is
 * given, so code that reports through AdResponseCallback reaches the dispatcher without needing a
 * reference to it.
 */
package app.ad.mraid.handler

import app.ads.AdListenerDispatcher
import app.ui.view.contract.AdResponseCallback
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

internal class AdResponseNotifier(
    private val notifyRepository: AdListenerDispatcher
) : AdResponseCallback {
    override fun onAdShown(adResponse: RequestAdResponse) = notifyRepository.notifyAdShown(adResponse)
    override fun onAdDismissed(adResponse: RequestAdResponse) =
        notifyRepository.notifyAdDismissed(adResponse)

    /**
     * A delivered reward, with a null amount passed through.
     */
    override fun onRewarded(amount: Float?) = notifyRepository.notifyRewarded(amount)
}
