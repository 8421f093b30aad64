package app.util

import java.util.UUID

/**
 * The id of this run of the app, sent with every tracked event.
 */
object SessionInfo {
    val id = UUID.randomUUID().toString()

    fun id(): String = id
}
