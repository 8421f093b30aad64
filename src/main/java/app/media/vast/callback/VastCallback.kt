package app.media.vast.callback

import app.media.vast.model.VastAd

/**
 * Receives the result of parsing a VAST document.
 */
fun interface VastCallback {
    fun onComplete(result: VastAd)
}
