/*
 * Drives a VAST ad through a fixed run of screens: video (MraidAdType), companion end card
 * (VastAdType), the RewardAdType screen, then close (UnknownAdType). mapNextState gives the order
 * and setState shows each screen. onStateChanged only prepares the coming one, so showCompanion
 * loads the companion hidden and setState reveals it at VastAdType. Player feedback returns
 * through StatusListener, installed as the player's adContainer, and through VastEventListener
 * callbacks, while all tracking and clicks pass through the view model.
 */
package app.vast.ui.handler

import app.util.ViewUtils
import android.graphics.Color
import android.net.Uri
import android.view.View
import app.ad.mraid.handler.MraidUiView
import app.ad.mraid.handler.MraidWebViewClient
import app.ad.mraid.handler.ViewTimerStarter
import app.banner.common.AdFormat
import app.model.AdType
import app.model.MraidAdType
import app.model.RewardAdType
import app.model.UnknownAdType
import app.model.VastAdType
import app.adview.state.AdViewModel
import app.databinding.AdBinding
import app.mraid.engine.MraidEngine
import app.ui.view.contract.ViewTimer
import app.log.Logger
import app.bridge.JsBridge
import app.vast.player.VastEventListener
import app.vast.player.VastStatus
import app.adview.vast.tracking.ShowTrackingEvent
import app.adview.vast.tracking.TrackingEvent
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import kotlin.NoWhenBranchMatchedException

/**
 * View handler for VAST creatives: the video player followed by the companion end card.
 */
internal class VastUiView(
    viewModel: AdViewModel,
    binding: AdBinding,
    mraidEngine: MraidEngine,
    viewTimer: ViewTimer
) : MraidUiView(viewModel, binding, mraidEngine, viewTimer), VastEventListener {

    /**
     * Skip, close and click-tracking events keep their name and URLs, but their extras are
     * replaced by click extras built from the location of the current view state. Every other
     * event is forwarded unchanged.
     */
    override fun handleTrack(track: TrackingEvent) {
        val key = track.event
        val urls = track.url
        when (key) {
            "SKIP", "CLOSE", "CLICKTRACKING" -> {
                val location = viewModel.getClickLocation(viewModel.stateHandler.viewState)
                viewModel.bindAdState(
                    TrackingEvent(
                        key,
                        viewModel.buildClickExtras(location),
                        urls
                    )
                )
            }
            else -> viewModel.bindAdState(track)
        }
    }

    override fun reloadAd() {
        viewModel.loadAd()
    }

    /**
     * Prepares rather than shows: Mraid or Unknown states rebuild the player, VastAdType loads the
     * companion hidden and RewardAdType prepares the install prompt. The visible switch happens in
     * setState.
     */
    override fun onStateChanged(nextState: AdType) {
        when {
            nextState is MraidAdType || nextState == UnknownAdType -> prepareMainView()
            nextState == VastAdType -> showCompanion()
            nextState == RewardAdType -> showInstallPrompt()
        }
    }

    /**
     * Plays the video only while the stored state is MraidAdType. Any other state is routed back
     * through setState so its own screen appears, and the beacon is sent in both cases.
     */
    override fun showMainView() {
        Logger.debug("VastUIView#showMainView: showing main View (VAST)")
        if (viewModel.stateHandler.viewState is MraidAdType) {
            with(binding.videoPlayer) {
                ViewUtils.showView(this)
                val ad = viewModel.cachedResponse!!.vastAd
                // stateHandler.duration holds the last position StatusListener reported, so a
                // reshown player resumes there: a stored 12000 sets seekPosition to 12000, while 0
                // leaves the start position alone.
                val pos = viewModel.stateHandler.duration.toInt()
                if (pos > 0) {
                    seekPosition = pos
                }
                adResponse = ad
                trackingUrls = ad?.trackingUrls
                ViewUtils.showView(loadingBar)
                ViewUtils.showView(statusText)
                statusText.setText("Buffering...")
                videoView.setVideoPath(getVideoUrl())
                viewModel.cachedResponse?.response?.let { viewModel.onAdShown(it) }
                viewModel.bindAdState(ShowTrackingEvent(TrackRequest.Extras.Click.Location.VIDEO.value))
            }
        } else {
            setState(viewModel.stateHandler.viewState)
        }
        viewModel.sendBeacon()
    }

    /**
     * Resets the screen for video. It stores MraidAdType(VAST) as the view state and starts with
     * the skip button disabled and the image holder unclickable (setState enables it for the end
     * card). It wires mute, skip, status and event callbacks to this handler and resets closeTime
     * to 0.
     */
    override fun prepareMainView() {
        Logger.debug("VastUIView#prepareMainView: loading vast players")
        super.prepareMainView()
        viewModel.viewState = MraidAdType(AdFormat.VAST)
        with(binding) {
            skipVideo.isEnabled = false
            skipVideo.setOnClickListener { onSkipClick(this@VastUiView, it) }
            ViewUtils.showView(binding.mute)
            binding.mute.setOnClickListener { onMuteClick(this@VastUiView, it) }
            binding.adImageHolder.isClickable = false
            videoPlayer.adContainer = StatusListener(this@VastUiView)
            videoPlayer.setEventListener(this@VastUiView)
        }
        viewModel.stateHandler.closeTime.set(0L)
    }

    override fun attachTouchListeners() {
        super.attachTouchListeners()
        // This handler also becomes the touch listener for the player and the companion image.
        listOf(binding.videoPlayer, binding.adImageHolder).forEach { it.setOnTouchListener(this) }
    }

    /**
     * Expects cachedVastData to be set. An image companion goes into adImageHolder and an HTML
     * companion into the MRAID web view. Both stay invisible until setState(VastAdType) reveals
     * them, and with neither resource nothing is loaded.
     */
    fun showCompanion() {
        with(viewModel.cachedVastData!!) {
            if (!imageUri.isNullOrEmpty()) {
                with(binding.adImageHolder) {
                    visibility = View.INVISIBLE
                    setImageURI(Uri.parse(imageUri))
                    // The click URLs are read once here, so the listener uses the values present
                    // when the companion was loaded.
                    val clickThrough = clickThroughUrl
                    val clickTracking = clickTrackingUrl
                    setOnClickListener { onClickThrough(clickTracking, this@VastUiView, clickThrough, it) }
                }
            } else if (!htmlResource.isNullOrEmpty()) {
                with(mraidEngine) {
                    setWebClient(
                        MraidWebViewClient(viewModel, viewModel, this),
                    )
                    attachTo(binding.adContainer)
                    // Exposes a JsBridge over the view model to the companion page's JavaScript
                    // under the name Privonor.
                    webView?.addJavascriptInterface(JsBridge(viewModel), "Privonor")
                    // Wraps the HTML fragment as the body of a minimal UTF-8 page with a
                    // device-width viewport, with %1$s replaced by htmlResource.
                    val data = String.format(
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Companion</title></head><body>%1\$s</body></html>",
                        htmlResource
                    )
                    loadMarkup(data, viewModel.cachedResponse!!.response)
                    webView?.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun onVideoClick(clickThroughUrl: String?) {
        // A null URL is passed on as an empty string. The callback pauses the video.
        viewModel.handleClick(clickThroughUrl ?: "") {
            binding.videoPlayer.videoView.pause()
        }
    }

    override fun advanceState() {
        setState(mapNextState(viewModel.stateHandler.viewState))
    }

    /**
     * MraidAdType leads to VastAdType, then RewardAdType, then UnknownAdType, which maps to
     * itself. Any other state throws.
     */
    override fun mapNextState(state: AdType): AdType {
        return when {
            state is MraidAdType -> VastAdType
            state == VastAdType -> RewardAdType
            state == RewardAdType || state == UnknownAdType -> UnknownAdType
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun setState(nextState: AdType) {
        Logger.debug("VastUIView#showNextView: showing for $nextState")
        when {
            nextState is MraidAdType -> showMainView()
            nextState == VastAdType -> {
                viewModel.viewState = VastAdType
                val data = viewModel.cachedVastData
                if (data != null) {
                    // Fires the ENDCARD show event, hides every video control, then fires one
                    // event for each tracker entry, each carrying its single URL.
                    viewModel.bindAdState(ShowTrackingEvent(TrackRequest.Extras.Click.Location.ENDCARD.value))
                    ViewUtils.hideView(binding.mute)
                    ViewUtils.hideView(binding.progress)
                    ViewUtils.hideView(binding.skipVideo)
                    ViewUtils.hideView(binding.videoPlayer)
                    data.apply {
                        trackers.forEach { (key, value) ->
                            viewModel.bindAdState(TrackingEvent(key, url = listOf(value)))
                        }
                        // As in showCompanion, the image wins over the HTML.
                        if (imageUri.isNullOrEmpty() && !htmlResource.isNullOrEmpty()) {
                            mraidEngine.webView?.let { ViewUtils.showView(it) }
                            binding.mainContainer.setBackgroundColor(Color.WHITE)
                            binding.bottomContainer.setBackgroundColor(Color.WHITE)
                            binding.adContainer.setBackgroundColor(Color.WHITE)
                            mraidEngine.webView?.onResume()
                        } else if (!imageUri.isNullOrEmpty()) {
                            ViewUtils.showView(binding.adImageHolder)
                            binding.adImageHolder.isClickable = true
                        }
                    }
                    // closeTime restarts at 0 and the view timer is started again for the end
                    // card.
                    viewModel.stateHandler.closeTime.set(0L)
                    viewTimer.startTicking(ViewTimerStarter(this))
                } else {
                    // Without VAST data there is no end card, so this step is skipped to whatever
                    // mapNextState gives for the stored state.
                    setState(mapNextState(viewModel.stateHandler.viewState))
                }
            }
            nextState == RewardAdType -> showVideoFrame()
            nextState == UnknownAdType -> viewModel.onCloseClicked()
        }
    }

    companion object {

        /**
         * The MUTE or UNMUTE event is chosen from the state before the toggle. A muted player
         * fires UNMUTE, becomes unmuted at full volume and tells StatusListener unmuted = true so
         * it swaps the icon.
         */
        @JvmStatic
        fun onMuteClick(vastUi: VastUiView, view: View) {
            val vastPlayer = vastUi.binding.videoPlayer
            Logger.debug("VastPlayer#onMuteClick: ")
            vastPlayer.triggerEvent(if (vastPlayer.muted) "UNMUTE" else "MUTE")
            vastPlayer.muted = !vastPlayer.muted
            if (vastPlayer.muted) {
                vastPlayer.mediaPlayer?.setVolume(0.0f, 0.0f)
                vastPlayer.adContainer?.onStatusChanged(VastStatus.Mute(unmuted = false))
            } else {
                vastPlayer.mediaPlayer?.setVolume(1.0f, 1.0f)
                vastPlayer.adContainer?.onStatusChanged(VastStatus.Mute(unmuted = true))
            }
        }

        @JvmStatic
        fun onSkipClick(vastUi: VastUiView, view: View) {
            val vastPlayer = vastUi.binding.videoPlayer
            Logger.debug("VastPlayer#onSkipClick: ")
            vastPlayer.triggerEvent("SKIP")
            vastPlayer.stopAd()
        }

        /**
         * Fires CLICKTRACKING with the single tracking URL, or with no URLs when it is null. The
         * click-through opens only when it is non-empty, so tracking is still sent for an image
         * without a destination.
         */
        @JvmStatic
        fun onClickThrough(clickTrackingUrl: String?, vastUi: VastUiView, clickThroughUrl: String?, view: View) {
            val viewModel = vastUi.viewModel
            val urls = clickTrackingUrl?.let { listOf(it) } ?: emptyList()
            viewModel.bindAdState(
                TrackingEvent(
                    "CLICKTRACKING",
                    viewModel.buildClickExtras(viewModel.getClickLocation(viewModel.stateHandler.viewState)),
                    urls
                )
            )
            if (!clickThroughUrl.isNullOrEmpty()) {
                viewModel.handleClick(clickThroughUrl)
            }
        }
    }

}
