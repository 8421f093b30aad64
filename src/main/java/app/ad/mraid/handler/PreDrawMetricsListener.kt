/*
 * Waits for a view's first pre-draw pass, then removes itself, copies the view's measured size
 * into the shared refs and metrics, and invokes the callback once. Returning true lets that draw
 * go ahead.
 */
package app.ad.mraid.handler

import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class PreDrawMetricsListener(
  val view: View,
  val widthRef: Ref.IntRef,
  val heightRef: Ref.IntRef,
  val metrics: DisplayMetrics,
  val callback: (View, DisplayMetrics) -> Unit
) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    view.viewTreeObserver.removeOnPreDrawListener(this)
    widthRef.element = view.width
    heightRef.element = view.height
    metrics.widthPixels = widthRef.element
    metrics.heightPixels = heightRef.element
    callback(view, metrics)
    return true
  }
}
