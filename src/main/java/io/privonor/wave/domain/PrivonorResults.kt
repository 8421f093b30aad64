/*
 * An operation's outcome: its value on success, or the exception on failure.
 */
package io.privonor.wave.domain

sealed class PrivonorResults<out T> {
    class Success<T>(val result: T) : PrivonorResults<T>()
    class Fail(val exception: Exception) : PrivonorResults<Nothing>()
}
