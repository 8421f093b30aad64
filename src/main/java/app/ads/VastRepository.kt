/*
 * Parses VAST XML off the calling thread. parseVast runs parseVastXml on the shared TaskExecutor's
 * IO pool and passes the resulting VastAd to the callback. A null callback discards the result.
 * Each parse builds a fresh VastParser with the injected MediaPicker.
 */
package app.ads

import app.executor.TaskExecutor
import app.executor.ThreadType
import app.media.vast.callback.VastCallback
import app.media.vast.model.VastAd
import app.media.vast.parser.MediaPicker
import app.media.vast.parser.VastParser
import java.util.concurrent.Callable

internal class VastRepository(
    private val mediaPicker: MediaPicker
) {
    fun parseVast(vastXml: String, vastCallback: VastCallback?) {
        TaskExecutor.instance().runAsync(
            threadType = ThreadType.IO,
            job = Callable { parseVastXml(vastXml) },
            callback = { result -> vastCallback?.onComplete(result) }
        )
    }

    private fun parseVastXml(vastXml: String): VastAd {
        val vastParser = VastParser(mediaPicker)
        return vastParser.parse(vastXml)
    }
}
