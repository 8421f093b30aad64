package sdk.core.internal.util

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The SDK's HTML pages, shipped as assets under a folder and copied to the app's files dir for
 * reading.
 */
internal object HtmlAssetLoader {

    /**
     * Copies assets/[folder]/[name] to the same path under the files dir; returns that path and
     * whether the asset was there (false leaves no fresh copy).
     */
    fun load(context: Context, name: String, folder: String): Pair<String, Boolean> {
        val file = File(context.filesDir, "$folder/$name")
        val exists = try {
            context.assets.open("$folder/$name").use { input ->
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
            true
        } catch (e: IOException) {
            false
        }
        return file.path to exists
    }
}
