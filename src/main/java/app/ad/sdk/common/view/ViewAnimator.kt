package app.ad.sdk.common.view

import android.graphics.PointF
import android.view.View

/**
 * The small animations of the full-screen ad's controls.
 */
class ViewAnimator {
    companion object {
        /** Shows the view, scaling it up from nothing. */
        fun View.scaleIn() {
            visibility = View.VISIBLE
            scaleX = 0f
            scaleY = 0f
            animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }

        fun View.hideAnimated() {
            animate().cancel()
            visibility = View.GONE
        }

        /** The view's centre on the screen. */
        fun View.centerPoint(): PointF {
            val location = IntArray(2)
            getLocationOnScreen(location)
            return PointF(location[0] + width / 2f, location[1] + height / 2f)
        }
    }
}
