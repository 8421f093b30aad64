package app.http

import app.log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Logs the outcome of a fire-and-forget request and closes its response.
 */
class HttpCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.error("HttpCallback: ${call.request().url} failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { Logger.debug("HttpCallback: ${call.request().url} ${it.code}") }
    }
}
