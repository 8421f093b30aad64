/*
 * Runs on the Timer's thread but posts each tick to the player's main handler, where the VideoView
 * is read.
 */
package sdk.core.base.ui.vast.video

import app.vast.player.VastStatus
import io.privonor.wave.ui.vast.ui.VastPlayer
import java.util.TimerTask

/**
 * Reports the playback position to the container and keeps the positions reported.
 */
internal class ProgressTimerTask(private val player: VastPlayer) : TimerTask() {

    override fun run() {
        player.mainHandler?.post {
            val duration = player.videoView.duration
            // Ticks that come before the video reports a length (zero or negative) send and record
            // nothing.
            if (duration <= 0) return@post
            val position = player.videoView.currentPosition
            player.progressPoints?.add(position)
            player.adContainer?.onStatusChanged(VastStatus.Progress(position, duration))
        }
    }
}
