/*
 * Adds a page-finished callback to LinkWebViewClient's link handling, which OptInPrivacyView uses
 * to show each sheet.
 */
package optin.privacy.ui

import android.content.Context
import android.webkit.WebView

internal class PageFinishedWebViewClient(
    private val onPageFinish: () -> Unit,
    context: Context
) : LinkWebViewClient(context) {

    override fun onPageFinished(view: WebView?, url: String?) {
        onPageFinish()
    }
}
