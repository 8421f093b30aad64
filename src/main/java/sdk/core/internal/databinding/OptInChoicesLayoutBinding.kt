/*
 * Inflates the choices sheet and looks up all six of its child views by id, passing them to the
 * constructor in declared order.
 */
package sdk.core.internal.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.privonor.wave.R

/**
 * The views of layout opt_in_choices_layout, the data-privacy choices sheet.
 */
internal class OptInChoicesLayoutBinding(
    val root: LinearLayout,
    val choiceWebview: WebView,
    val optOutMessageTextView: TextView,
    val optOutActionOk: Button,
    val dataPrivacyActionLayout: LinearLayout,
    val btnDecline: Button,
    val btnAccept: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): OptInChoicesLayoutBinding {
            // No parent is given, so the root's XML layout params wait for the container it is
            // added to; the cast fails if the root is not a LinearLayout.
            val root = inflater.inflate(R.layout.opt_in_choices_layout, null) as LinearLayout
            // requireViewById throws if an id is absent.
            return OptInChoicesLayoutBinding(
                root,
                root.requireViewById(R.id.choice_webview),
                root.requireViewById(R.id.opt_out_message_text_view),
                root.requireViewById(R.id.opt_out_action_ok),
                root.requireViewById(R.id.data_privacy_action_layout),
                root.requireViewById(R.id.btn_decline),
                root.requireViewById(R.id.btn_accept),
            )
        }
    }
}
