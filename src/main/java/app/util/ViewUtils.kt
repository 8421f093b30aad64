/*
 * Sets a view's visibility and gives its center point through ViewAnimator's centerPoint
 * extension.
 */
package app.util

import android.graphics.PointF
import android.view.View
import app.ad.sdk.common.view.ViewAnimator.Companion.centerPoint

/**
 * Shows and hides the full-screen ad's views.
 */
object ViewUtils {
    fun centerOf(view: View): PointF = view.centerPoint()

    fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the view's layout space; setGone frees it.
     */
    fun hideView(view: View) {
        view.visibility = View.INVISIBLE
    }

    fun setGone(view: View) {
        view.visibility = View.GONE
    }
}
