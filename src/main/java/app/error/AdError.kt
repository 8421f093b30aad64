package app.error

/**
 * An error of the SDK, with an optional code such as MISSING_PLACEMENT_ID.
 */
open class AdError(
    message: String?,
    cause: Throwable? = null,
    val errorCode: String? = null,
) : Exception(message, cause) {

    constructor(errorCode: String, message: String?, cause: Throwable? = null) : this(message, cause, errorCode)

    fun toErrorMap(): Map<String, String> = mapOf(
        "error.code" to (errorCode ?: ""),
        "error.message" to (message ?: ""),
    )
}
