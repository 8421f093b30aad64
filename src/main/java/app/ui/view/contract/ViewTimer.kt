package app.ui.view.contract

interface ViewTimer {
  fun start()
  fun startDelayed(seconds: Long)
  fun onElapsed(callback: () -> Unit)
}
