package app.ui

import android.content.res.Resources
import kotlin.math.roundToInt

/** Pixels of a length in dp on this device's screen. */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
