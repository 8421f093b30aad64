package app.adview.state

import app.adview.model.updateLayout
import android.widget.FrameLayout
import io.privonor.wave.ui.adview.WaveAdViewActivity

/**
 * Runs once the info layout is available: updates the spacer view for it,
 * then calls [updateLayout] with its defaults.
 */
internal class ViewAdLayoutAction(
    private val activity: WaveAdViewActivity
) : (FrameLayout)->Unit {

    override fun invoke(layout: FrameLayout) {
        val infoLayout = activity.binding.infoLayout
        // The spacer is adjusted for the info layout before updateLayout runs.
        activity.updateSpacerView(infoLayout)
        updateLayout(activity)

    }
}
