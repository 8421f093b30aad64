package app.bridge

import android.webkit.JavascriptInterface
import app.adview.state.AdViewModel

/**
 * The "Privonor" object of the ad's pages (install prompt, end card): a link they open is handled
 * as the ad's click.
 */
internal class JsBridge(private val viewModel: AdViewModel) {

    @JavascriptInterface
    fun open(url: String) {
        viewModel.handleClick(url)
    }
}
