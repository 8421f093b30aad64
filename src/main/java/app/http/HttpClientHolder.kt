package app.http

import okhttp3.OkHttpClient

/**
 * The one HTTP client of the SDK, for raw tracker URLs.
 */
class HttpClientHolder(private val client: OkHttpClient) {
    fun client(): OkHttpClient = client
}
