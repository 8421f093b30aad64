package sdk.core.base.ui.vast.video

import app.util.ViewUtils
import io.privonor.wave.ui.vast.ui.VastPlayer
import java.util.TimerTask

/**
 * Shows the loading bar while the video stalls, and hides it while it plays.
 */
internal class LayoutTimerTask(private val player: VastPlayer) : TimerTask() {

    override fun run() {
        player.mainHandler?.post {
            if (player.videoView.isPlaying || player.paused) ViewUtils.hideView(player.loadingBar) else ViewUtils.showView(player.loadingBar)
        }
    }
}
