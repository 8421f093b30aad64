/*
 * Callbacks for an ad response being shown or dismissed, and for a reward amount that may be null.
 */
package app.ui.view.contract

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

interface AdResponseCallback {
  fun onAdShown(ad: RequestAdResponse)
  fun onAdDismissed(ad: RequestAdResponse)
  fun onRewarded(amount: Float?): Unit?
}
