package app.adview.mraid.bridge

import android.graphics.Rect
import java.util.concurrent.ConcurrentHashMap

/**
 * The geometry of the screen and the ad's views in pixels, as the creative's bridge is told it in dp.
 */
class DisplayConfig(val density: Float) {
    val views = ConcurrentHashMap<String, Rect>()

    fun recordView(key: String, x: Int, y: Int, w: Int, h: Int) {
        views[key] = Rect(x, y, x + w, y + h)
    }

    /** A recorded view as "x,y,w,h" in dp; zeros when not recorded. */
    fun dp(key: String): String {
        val rect = views[key] ?: Rect()
        return listOf(rect.left, rect.top, rect.width(), rect.height()).joinToString(",") { (it / density).toInt().toString() }
    }
}
