package sdk.core.base.ui.vast.video

import android.content.Context
import android.content.ContextWrapper

/**
 * The video view's context: its audio service comes from the application, so that the player does
 * not hold on to the activity.
 */
class VastVideoContext(base: Context) : ContextWrapper(base) {
    override fun getSystemService(name: String): Any? =
        if (name == AUDIO_SERVICE) applicationContext.getSystemService(name) else super.getSystemService(name)
}
