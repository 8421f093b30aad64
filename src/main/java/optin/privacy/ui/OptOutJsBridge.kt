/*
 * Lets the page's script switch the choices sheet to its opt-out message.
 */
package optin.privacy.ui

import android.webkit.JavascriptInterface

internal class OptOutJsBridge(
    private val optinPrivacyView: OptInPrivacyView
) {
    @JavascriptInterface
    fun onClickOptOut() {
        optinPrivacyView.showChoices()
    }
}
