package io.privonor.wave.util.intent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the links of full-screen ads outside the SDK.
 */
object WaveAdManager {

    /** Opens the URL in the app that handles it; false when no app does. */
    fun resolveIntent(context: Context, url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
