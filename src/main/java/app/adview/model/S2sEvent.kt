package app.adview.model

import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse

/**
 * A click or view of a full-screen ad that is sent server to server.
 */
sealed class S2sEvent(val url: String)

/** A click; the callback gets the server's answer with the URL to open. */
class ClickEvent(url: String, val callback: (ClickResponse) -> Unit) : S2sEvent(url)

class ViewEvent(url: String) : S2sEvent(url)
