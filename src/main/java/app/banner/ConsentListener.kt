/*
 * Shows the placement's banner through the manager when given true; otherwise it logs an opt-out
 * error and shows nothing.
 */
package app.banner

import app.error.AdError
import app.log.Logger

internal class ConsentListener(
    private val bannerManager: BannerAdHandler,
    private val placementId: String
) : (Boolean) -> Unit {

    override fun invoke(showAd: Boolean) {
        if (showAd) {
            bannerManager.showBanner(placementId)
        }

        if (!showAd) {
            Logger.error("User Opted out", AdError("Privacy: User Opted out"))
        }
    }

}
