package io.privonor.wave.ui.vast.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Shows the seconds left until the ad can be closed.
 */
class CountDownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    /** [progress] and [max] in milliseconds; a non-empty [text] is shown instead of the seconds. */
    fun updateCountdown(progress: Int, max: Int, text: String) {
        setText(text.ifEmpty { ((max - progress + 999) / 1000).coerceAtLeast(0).toString() })
    }
}
