package app.sdk.core.errors

import app.error.AdError

/**
 * An ad that could not be loaded, with the network's error code.
 */
class AdLoadError(code: String, message: String, cause: Throwable? = null) : AdError(message, cause, code)
