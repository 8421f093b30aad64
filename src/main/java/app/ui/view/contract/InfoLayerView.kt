/*
 * Contract for the info button's click handler, the info layer's visibility and pausing.
 */
package app.ui.view.contract

import android.widget.FrameLayout

interface InfoLayerView {
  fun setInfoClickListener(onInfoClick: (FrameLayout) -> Unit)
  fun setInfoVisible(visible: Boolean)
  fun setPaused(paused: Boolean)
}
