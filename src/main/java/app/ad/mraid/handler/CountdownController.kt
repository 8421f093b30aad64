/*
 * Drives the countdown shown before an ad can be closed, then reveals the button that ends it.
 * startTicking runs a Timer that adds 100 ms to the shared stateHandler.closeTime every 100 ms and
 * calls the given tick callback. updateCountdown draws the countdown until a limit of 10000 ms for
 * MraidAdType or 5000 ms for other types. Past the limit it cancels the timer and activates the
 * close or skip button, whose centre is stored in stateHandler.endPoint.
 */
package app.ad.mraid.handler

import android.widget.ImageView
import app.ad.sdk.common.view.ViewAnimator.Companion.centerPoint
import app.ad.sdk.common.view.ViewAnimator.Companion.scaleIn
import app.ad.sdk.common.view.ViewAnimator.Companion.hideAnimated
import app.databinding.AdBinding
import app.adview.state.AdViewModel
import app.ui.view.contract.ViewTimer
import app.banner.common.AdFormat
import app.model.MraidAdType
import app.model.RewardAdType
import app.model.UnknownAdType
import app.model.VastAdType
import java.util.Timer
import java.util.TimerTask

internal class CountdownController(
    private val binding: AdBinding,
    private val viewModel: AdViewModel
) : ViewTimer {
    private var timer: Timer? = null

    /**
     * No timer runs for a visible MraidAdType. Only one timer exists at a time, and repeat calls
     * are no-ops until stop() clears it.
     */
    override fun startTicking(onTick: () -> Unit) {
        // This check comes before the null check, so a timer that is already running keeps
        // running; the check only stops a new timer from starting.
        if (viewModel.stateHandler.visible
            && viewModel.stateHandler.viewState is MraidAdType
        )
            return
        if (timer == null) {
            // Advances the close time by 100 ms on every tick
            timer = Timer().also {
                // The delay of 0 fires the first tick at once, so closeTime has grown by 300 after
                // three ticks. Timer runs onTick on its own background thread, not on the UI
                // thread.
                it.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        viewModel.stateHandler.closeTime.addAndGet(100)
                        onTick()
                    }
                }, 0, 100)
            }
        }
    }

    fun activateSkipButton() {
        // The when yields the view to activate. An MraidAdType in MRAID format gets the close
        // button, any other MraidAdType format gets the skip-video button, and the reward, VAST
        // and unknown types get the close button.
        when (val viewState = viewModel.stateHandler.viewState) {
            is MraidAdType -> {
                when (viewState.format) {
                    AdFormat.MRAID -> binding.close
                    else -> binding.skipVideo
                }
            }

            RewardAdType, VastAdType, UnknownAdType -> binding.close
        }
            .apply {
                scaleIn()
                isEnabled = true
                // Saving the centre point is posted to the view's message queue rather than done
                // inline.
                post {
                    saveTouchPosition(this, this@CountdownController)
                }
            }
    }

    /**
     * Stops counting. The next startTicking starts a fresh timer.
     */
    override fun stop() {
        timer?.cancel()
        timer = null
    }

    override fun updateCountdown(elapsedMs: Long) {
        val maxTime = when (viewModel.stateHandler.viewState) {
            is MraidAdType -> 10000
            else -> 5000
        }
        // The limit is inclusive. For a non-MRAID ad, 5000 still draws the countdown, while 5100
        // passes the limit and switches to the button.
        if (elapsedMs <= maxTime) {
            setCloseButtonVisible(visible = false)
            binding.countdownClose.scaleIn()
            binding.countdownClose.updateCountdown(elapsedMs.toInt(), maxTime, text = "")
        } else {
            // Clearing the field here, as stop() does, lets a later startTicking create a new
            // timer.
            timer?.cancel()
            timer = null
            setCloseButtonVisible(visible = true)
            activateSkipButton()
        }
    }

    fun setCloseButtonVisible(visible: Boolean) {
        // Both buttons are always hidden. Only the countdown's hiding depends on visible, which
        // leaves activateSkipButton to bring one button back with scaleIn.
        binding.close.hideAnimated()
        binding.skipVideo.hideAnimated()
        if (visible)
            binding.countdownClose.hideAnimated()
    }

    private fun saveTouchPosition(
        view: ImageView,
        controller: CountdownController
    ) {
        controller.viewModel.stateHandler.endPoint.set(view.centerPoint())
    }
}
