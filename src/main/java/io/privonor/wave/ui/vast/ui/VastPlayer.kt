/*
 * Plays a VAST video ad in a full-size VideoView, with a centred progress bar and a status line
 * below it, and passes tracking and click events to a VastEventListener. When the media is
 * prepared, playback starts and three fixed-rate timers are given this view to poll. Completion or
 * error stops playback, cancels those timers and tells the listener to advance. Events are
 * reported through one map of names already sent, with URLs taken from trackingUrls or the ad's
 * click data.
 */
package io.privonor.wave.ui.vast.ui

import app.util.ViewUtils
import app.vast.player.VastAdContainer
import app.vast.player.VastEventListener
import app.adview.vast.tracking.TrackingEvent
import app.media.vast.model.VastAd
import sdk.core.base.ui.vast.video.LayoutTimerTask
import sdk.core.base.ui.vast.video.ProgressTimerTask
import sdk.core.base.ui.vast.video.QuartileTimerTask
import sdk.core.base.ui.vast.video.VastVideoContext
import app.log.Logger

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import java.util.Timer

internal class VastPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Holds every event name that has been reported; trackEvent checks it so that events other
     * than interactions go out at most once per player.
     */
    private val eventTriggerMap: MutableMap<String, Boolean> by lazy { mutableMapOf() }
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(
            context,
            singleTapOnVideoListener
        )
    }
    /**
     * Built on a VastVideoContext wrapper rather than the plain context, filling and centred in
     * the parent.
     */
    val videoView = VideoView(
        VastVideoContext(context)
    ).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            addRule(CENTER_IN_PARENT)
        }
    }
    /**
     * Gets a generated id so that statusText can be placed BELOW it, and starts hidden.
     */
    val loadingBar = ProgressBar(context).apply {
        id = View.generateViewId()
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(CENTER_IN_PARENT)
            addRule(CENTER_HORIZONTAL)
        }
        ViewUtils.hideView(this)
    }
    val statusText = TextView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 5, 0, 0)
            addRule(RelativeLayout.BELOW, loadingBar.id)
        }
    }
    /**
     * Maps event names to URL lists; while it is null, triggerEvent reports nothing at all.
     */
    var trackingUrls: Map<String, List<String>>? = null
    var adResponse: VastAd? = null
    var muted: Boolean = false
    var ended: Boolean = false
    var quartileTimer: Timer? = null
    var quartilePosition: Int = 0
    var progressTimer: Timer? = null
    var progressPoints: MutableList<Int>? = null
    var layoutTimer: Timer? = null
    var paused: Boolean = false
    var prepared: Boolean = false
    /**
     * Applied in the prepared listener only on API 26 and above, where seekTo with SEEK_CLOSEST
     * exists.
     */
    var seekPosition: Int = 0
    var mediaPlayer: MediaPlayer? = null
    var localOntouchListener: OnTouchListener? = null
    var adContainer: VastAdContainer? = null
    var mainHandler: Handler? = null
    internal var eventListener: VastEventListener? = null

    init {

        // Created before setupListeners so that stopTimers can clear its queued messages once
        // playback runs.
        mainHandler = Handler(context.mainLooper)

        setupListeners()

        addView(videoView)
        addView(loadingBar)
        addView(statusText)
    }

    private val eventTriggerMapStatus: MutableMap<String, Boolean>
        get() = eventTriggerMap

    /**
     * A confirmed single tap sends CLICKTRACKING with the ad's click-tracking URLs, or an empty
     * list, then passes clickThrough, which may be null, to the listener.
     */
    val singleTapOnVideoListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            Logger.info("VastPlayer#handleListeners: on click triggered")
            val ad = adResponse
            val clickThrough = ad?.clickInfo?.clickThrough
            trackEvent(
                TrackingEvent(
                    "CLICKTRACKING",
                    url = ad?.clickInfo?.clickTrackings ?: emptyList()
                )
            )
            eventListener?.onVideoClick(clickThrough)
            return true
        }
    }

    fun setEventListener(progressListener: VastEventListener) {
        eventListener = progressListener
    }

    /**
     * Stores the listener instead of attaching it, so it only sees touches that the videoView
     * handler forwards.
     */
    override fun setOnTouchListener(l: OnTouchListener?) {
        localOntouchListener = l
    }

    // Interaction events are reported every time, all others only once.
    fun trackEvent(tracking: TrackingEvent) {
        // Example: a first START call finds no entry, reports it and marks it; a second START is
        // skipped, while PAUSE is reported on each call.
        var shouldTrack = false
        when (tracking.event) {
            "CLICKTRACKING", "MUTE", "UNMUTE", "FULLSCREEN", "COLLAPSE", "PAUSE", "RESUME" -> {
                shouldTrack = true
            }

            else -> {
                if (eventTriggerMapStatus[tracking.event] != true) {
                    shouldTrack = true
                }
            }
        }
        if (shouldTrack) {
            eventTriggerMapStatus[tracking.event] = true
            eventListener?.handleTrack(tracking)
        }
    }

    fun stopQuartileTimer() {
        Logger.debug("stopQuartileTimer")
        quartileTimer?.cancel()
        quartileTimer = null
    }

    /**
     * Each timer is cancelled only if present, so this also runs when no timers were started;
     * messages with what 0 are removed from mainHandler.
     */
    fun stopTimers() {
        Logger.debug("stopTimers")
        stopQuartileTimer()
        layoutTimer?.cancel()
        layoutTimer = null
        progressTimer?.cancel()
        progressTimer = null
        mainHandler?.removeMessages(0)
    }

    fun getVideoUrl(): String? {
        val mediaFile = adResponse?.mediaFile
        return mediaFile?.streamUrl ?: mediaFile?.url
    }

    fun stopAd() {
        videoView.stopPlayback()

        // Listeners are detached before suspend, so a later completion or error callback cannot
        // call stopAd a second time.
        videoView.setOnCompletionListener(null)
        videoView.setOnErrorListener(null)
        videoView.setOnPreparedListener(null)

        videoView.suspend()
        stopTimers()

        eventListener?.advanceState()
    }

    fun setupListeners() {
        // Every touch goes first to the stored listener, then to the gesture detector.
        videoView.setOnTouchListener { _, event ->

            localOntouchListener?.onTouch(videoView, event)
            gestureDetector.onTouchEvent(event)
            // Returning true consumes every touch on the video.
            true
        }

        videoView.setOnPreparedListener { mp ->
            Logger.info("VastPlayer#handleListeners: on prepared is triggered")

            mp.isLooping = false

            ViewUtils.hideView(loadingBar)
            ViewUtils.hideView(statusText)
            mediaPlayer = mp

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp.seekTo(seekPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
            }

            // Timers are started only when the video is not already playing, and stopTimers runs
            // first so that older timers do not keep running beside the new ones.
            if (!videoView.isPlaying) {
                Logger.info("VastPlayer#play: playing Ad")
                videoView.requestFocus()
                videoView.start()

                Logger.debug("startTimers")
                stopTimers()

                Logger.debug("startQuartileTimer")
                quartilePosition = 0
                quartileTimer = Timer()
                // Starts at once and fires every 250 ms; quartilePosition was reset to 0 just
                // before.
                quartileTimer?.scheduleAtFixedRate(
                    QuartileTimerTask(this),
                    0L,
                    250L
                )

                Logger.debug("startLayoutTimer")
                layoutTimer = Timer()
                layoutTimer?.scheduleAtFixedRate(
                    LayoutTimerTask(this),
                    0L,
                    50L
                )

                // Progress and layout tasks run every 50 ms, and progressPoints starts as an empty
                // list on each start.
                progressTimer = Timer()
                progressPoints = mutableListOf()
                progressTimer?.scheduleAtFixedRate(
                    ProgressTimerTask(this),
                    0L,
                    50L
                )
            }
            Logger.info("VastPlayer#play: playing? : ${videoView.isPlaying}")
        }

        videoView.setOnCompletionListener {
            // Goes through triggerEvent, so COMPLETE is reported only once and only when
            // trackingUrls is set.
            triggerEvent("COMPLETE")

            stopAd()
        }

        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls the completion listener, and COMPLETE is not tracked. The ad is
        // stopped as on a skip: the timers end and the end card follows.
        videoView.setOnErrorListener { _, _, _ ->
            stopAd()
            true
        }
    }

    /**
     * Seeks only while not playing. For example, resumeAt(12000) on a paused video seeks to 12000
     * ms and then resumes.
     */
    fun resumeAt(currentDuration: Long) {
        if (!videoView.isPlaying) {
            videoView.seekTo(currentDuration.toInt())
        }
        videoView.resume()
    }

    fun triggerEvent(eventName: String) {
        val urls = trackingUrls
        if (urls != null) {
            // An event with no entry in the map is still passed on with an empty URL list, which
            // marks it as reported.
            trackEvent(TrackingEvent(eventName, url = urls[eventName] ?: emptyList()))
        }
    }
}
