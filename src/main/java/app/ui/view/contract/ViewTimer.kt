/*
 * Timer contract: stop, a periodic tick callback, and countdown updates from elapsed milliseconds.
 */
package app.ui.view.contract

interface ViewTimer {
  fun stop()
  fun updateCountdown(elapsedMs: Long)
  fun startTicking(onTick: () -> Unit)
}
