package app.adview.model

import app.ui.dpToPx
import io.privonor.wave.ui.common.BaseAdActivity

/**
 * Gives the full-screen ad's controls their padding and end margin.
 */
fun updateLayout(activity: BaseAdActivity, padding: Int = dpToPx(8), margin: Int = dpToPx(8)) {
    activity.setControlsPadding(padding)
    activity.setEndControlsMargin(margin)
}
