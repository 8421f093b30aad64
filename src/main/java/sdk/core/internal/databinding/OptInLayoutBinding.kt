/*
 * Inflates the opt-in sheet and finds its web view and two buttons by id, failing at once if any
 * is missing.
 */
package sdk.core.internal.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import io.privonor.wave.R

/**
 * The views of layout opt_in_layout, the opt-in sheet.
 */
internal class OptInLayoutBinding(
    val root: LinearLayout,
    val optinWebview: WebView,
    val acceptButton: Button,
    val showChoicesButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): OptInLayoutBinding {
            // Inflated with no parent, so the root's XML layout params apply only once it is added
            // to a container.
            val root = inflater.inflate(R.layout.opt_in_layout, null) as LinearLayout
            return OptInLayoutBinding(
                root,
                root.requireViewById(R.id.optin_webview),
                root.requireViewById(R.id.accept_button),
                root.requireViewById(R.id.show_choices_button),
            )
        }
    }
}
