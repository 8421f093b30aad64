package app.util

import java.util.UUID

/**
 * The id of this run of the app, sent with every tracked event.
 */
object SessionInfo {
    private val id = UUID.randomUUID().toString()

    fun id(): String = id
}
