/*
 * Turns status updates from the VAST player into UI changes on the owning VastUiView: errors are
 * reported, the mute icon and progress bar are updated, and the view timer starts once the player
 * is ready.
 */
package app.vast.ui.handler

import ads.adapter.base.AdAdapter.AdBidderMapper
import app.ad.mraid.handler.ViewTimerStarter
import app.vast.player.VastAdContainer
import app.vast.player.VastStatus
import io.privonor.wave.R

internal class StatusListener(val owner: VastUiView) : VastAdContainer {
    override fun onStatusChanged(status: VastStatus) {
        when (status) {
            is VastStatus.Error -> AdBidderMapper.reportSentry(
                reporter = owner.viewModel,
                code = "ERROR_SHOW_AD",
                reason = status.message,
                adResponse = owner.viewModel.cachedResponse!!.response
            )
            is VastStatus.Mute -> {
                // An unmuted player shows the mute icon and a muted one shows the unmute icon.
                val resId =
                    if (status.unmuted) R.drawable.privonor_btn_mute_24 else R.drawable.privonor_btn_unmute_white
                owner.binding.mute.setImageResource(resId)
            }
            is VastStatus.Progress -> {
                // The position is also stored as the resume point that showMainView seeks to. The
                // bar then shows it against the duration: position 5 of 30 gives progress 5, max
                // 30 and a full secondary bar.
                owner.viewModel.stateHandler.duration = status.position.toLong()
                with(owner.binding.progress) {
                    max = status.duration
                    secondaryProgress = status.duration
                    progress = status.position
                }
            }
            is VastStatus.Ready -> owner.viewTimer.startTicking(ViewTimerStarter(owner))
        }
    }
}
