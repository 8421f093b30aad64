package app.error

/**
 * An error that the SDK reports or hands to a listener, wrapping what caused it.
 */
class AdError2(message: String, cause: Throwable? = null) : AdError(message, cause)
