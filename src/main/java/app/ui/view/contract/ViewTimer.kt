package app.ui.view.contract

interface ViewTimer {
  fun start()
  fun startDelayed(delayMs: Long)
  fun onElapsed(callback: () -> Unit)
}
