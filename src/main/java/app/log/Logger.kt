/*
 * Writes every SDK message to Logcat under one tag. Both log and info write at info level, and
 * warning and error can carry a throwable.
 */
package app.log

import android.util.Log

/**
 * The SDK's log lines, all under one tag.
 */
object Logger {
    private const val TAG = "PrivonorWave"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
