/*
 * Binds the ad's info button and info layer to playback. A click hands the info layout to a
 * handler the caller supplies. Pausing turns the layer white and stops the video and the timer.
 * Showing the layer moves the layout into its container, sets its colour from the engine's
 * light-background flag, then resumes the video and countdown.
 */
package app.ad.mraid.handler

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import app.adview.state.AdViewModel
import app.databinding.AdBinding
import app.executor.TaskExecutor
import app.banner.common.AdFormat
import app.model.MraidAdType
import app.mraid.engine.MraidEngine
import app.ui.view.contract.InfoLayerView
import app.ui.view.contract.ViewTimer

internal class InfoClickBinder(
  val binding: AdBinding,
  val viewModel: AdViewModel,
  val mraidEngine: MraidEngine,
  val viewTimer: ViewTimer,
  val executor: TaskExecutor
) : InfoLayerView {

  override fun setInfoClickListener(onInfoClick: (FrameLayout) -> Unit) {
    binding.info.setOnClickListener {
      // The handler receives the info layout rather than the clicked button, so it can fill or
      // show that layer.
      onInfoClick.invoke(binding.infoLayout)
    }
  }

  override fun setPaused(paused: Boolean) {
    binding.infoLayout.setBackgroundColor(Color.WHITE)
    binding.videoPlayer.videoView.pause()
    viewTimer.stop()
  }

  override fun setInfoVisible(visible: Boolean) {
    (binding.infoLayout.parent as ViewGroup).removeView(binding.infoLayout)
    val backgroundColor = if (mraidEngine.isLightBackground) Color.WHITE else Color.BLACK
    binding.infoContainer.addView(binding.infoLayout)
    binding.infoLayout.setBackgroundColor(backgroundColor)
    if (visible) {
      // The video resumes only when the view state is an MraidAdType with VAST format; any other
      // state makes the cast yield null and skips the resume.
      val currentFormat = (viewModel.stateHandler.viewState as? MraidAdType)?.format
      if (currentFormat == AdFormat.VAST) {
        binding.videoPlayer.resumeAt(viewModel.stateHandler.duration)
      }
      // Each tick submits a task that pushes the current close-time value into the countdown.
      viewTimer.startTicking {
        executor.submit {
          viewTimer.updateCountdown(viewModel.stateHandler.closeTime.get())
        }
      }
    }
  }
}
