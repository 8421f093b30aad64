package sdk.core.base.ui.vast.video

import app.vast.player.VastStatus
import io.privonor.wave.ui.vast.ui.VastPlayer
import java.util.TimerTask

/**
 * Tracks START, FIRSTQUARTILE, MIDPOINT and THIRDQUARTILE once each as playback passes them; START
 * also tells the container that the video is ready.
 */
internal class QuartileTimerTask(private val player: VastPlayer) : TimerTask() {

    override fun run() {
        player.mainHandler?.post {
            val duration = player.videoView.duration
            if (duration <= 0 || !player.videoView.isPlaying) return@post
            val fraction = player.videoView.currentPosition.toFloat() / duration
            while (player.quartilePosition < EVENTS.size && fraction >= THRESHOLDS[player.quartilePosition]) {
                player.triggerEvent(EVENTS[player.quartilePosition])
                if (player.quartilePosition == 0) player.adContainer?.onStatusChanged(VastStatus.Ready)
                player.quartilePosition++
            }
        }
    }

    private companion object {
        val EVENTS = listOf("START", "FIRSTQUARTILE", "MIDPOINT", "THIRDQUARTILE")
        val THRESHOLDS = listOf(0f, 0.25f, 0.5f, 0.75f)
    }
}
