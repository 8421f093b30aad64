/*
 * Drives the MRAID ad screen through its states. prepareMainView sets the MRAID state, installs a
 * web client, attaches the engine's web view to the ad container and wires touch listeners.
 * showMainView loads the markup on its first call and, on later calls, notifies the engine once
 * the page is ready. onEnterMainView reports screen and view geometry to the engine as injected
 * scripts. mapNextState and setState either show the install prompt with a still video frame or
 * close the ad, and onTouch records tap points in the shared state handler.
 */
package app.ad.mraid.handler

import app.adview.state.AdViewModel
import app.bridge.JsBridge
import app.databinding.AdBinding
import app.log.Logger
import app.banner.common.AdFormat
import app.model.AdType
import app.model.MraidAdType
import app.model.RewardAdType
import app.model.UnknownAdType
import app.model.VastAdType
import app.mraid.engine.MraidEngine
import app.core.SdkInstance
import app.util.ViewUtils
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.ui.view.contract.MraidStateHandler
import app.ui.view.contract.ViewTimer
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.ui.vast.widget.CountDownView
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * MRAID UI state handler.
 * Manages state transitions, main-view preparation, and the install-prompt overlay.
 */
internal open class MraidUiView(
  val viewModel: AdViewModel,
  val binding: AdBinding,
  val mraidEngine: MraidEngine,
  val viewTimer: ViewTimer
) : MraidStateHandler, View.OnTouchListener {

  /**
   * Any MraidAdType maps to RewardAdType, and every other type maps to VastAdType. Since setState
   * closes the ad for anything but RewardAdType, the reward step is reached only from the MRAID
   * state. The when has no else, so a new AdType subtype needs a branch here.
   */
  override fun mapNextState(state: AdType): AdType {
    return when (state) {
      is MraidAdType -> RewardAdType
      UnknownAdType, RewardAdType, VastAdType -> VastAdType
    }
  }

  override fun onEnterMainView() {
    // Records the screen, root view and web view geometry and pushes it to the MRAID engine
    val dm = viewModel.getApplication<android.app.Application>().resources.displayMetrics
    // The screen is recorded at origin 0,0 with the full display size before the web-view check,
    // so it is stored even when the engine has no web view.
    viewModel.displayConfig.recordView(
      key = "screen", x = 0, y = 0, w = dm.widthPixels, h = dm.heightPixels
    )
    val wv = mraidEngine.webView ?: return
    // The lambda ignores its arguments and reads live sizes from the root and the web view.
    // default_view and current_view get the same rectangle before the two scripts built from
    // displayConfig are injected.
    val applyMetrics: (View, DisplayMetrics) -> Unit = { _, _ ->
      val rootLocation = IntArray(2)
      binding.root.getLocationOnScreen(rootLocation)
      viewModel.displayConfig.recordView(
        key = "root_view",
        x = rootLocation[0],
        y = rootLocation[1],
        w = binding.root.width,
        h = binding.root.height
      )
      val webViewLocation = IntArray(2)
      wv.getLocationOnScreen(webViewLocation)
      val mraidMetrics = viewModel.displayConfig
      mraidMetrics.recordView(key = "default_view", x = webViewLocation[0], y = webViewLocation[1], w = wv.width, h = wv.height)
      mraidMetrics.recordView(key = "current_view", x = webViewLocation[0], y = webViewLocation[1], w = wv.width, h = wv.height)
      val mraid = viewModel.displayConfig
      mraidEngine.injectJavascript(mraidEngine.scripts.screenSizeScript(mraid))
      mraidEngine.injectJavascript(mraidEngine.scripts.viewportScript(mraid))
    }
    val metrics = DisplayMetrics()
    // Either dimension above zero counts as laid out, so a 0×600 web view applies metrics at once.
    if (wv.width > 0 || wv.height > 0) {
      metrics.widthPixels = wv.width
      metrics.heightPixels = wv.height
      applyMetrics(wv, metrics)
    } else {
      // Not laid out yet: measure on the next draw pass
      var viewStateChangeListener = PreDrawMetricsListener(
        view = wv,
        widthRef = Ref.IntRef().apply { this.element = wv.width },
        heightRef = Ref.IntRef().apply { this.element = wv.height },
        metrics = metrics,
        callback = applyMetrics
      )
      // The listener removes itself on the first pre-draw, so the metrics are applied only once.
      wv.viewTreeObserver.addOnPreDrawListener(viewStateChangeListener)
    }
  }

  override fun setState(nextState: AdType) {
    when (nextState) {
      is RewardAdType -> showVideoFrame()
      else -> viewModel.onCloseClicked()
    }
  }

  override fun onStateChanged(nextState: AdType) {
    if (nextState is RewardAdType) {
      showInstallPrompt()
    }
  }

  override fun showMainView() {
    Logger.debug("MraidUIView#showMainView: showing main view (MRAID)")
    // cachedResponse must be set before this call; the `!!` throws otherwise.
    val html = viewModel.cachedResponse!!.response.bid_response.adm
    if (!mraidEngine.isLoaded) {
      mraidEngine.loadMarkup(html, viewModel.cachedResponse!!.response)
    } else if (!mraidEngine.mainViewShown.get() && mraidEngine.isPageReady.get()) {
      mraidEngine.mainViewShown.set(true)
      mraidEngine.notifyMainViewShown()
      val response = viewModel.stateHandler.format
      if (response == AdFormat.MRAID) {
        val webClientCallbacks = mraidEngine.webClientCallbacks
        if (webClientCallbacks != null) {
          webClientCallbacks.attach(mraidEngine.webView, null)
        }
      }
    }
  }

  override fun prepareMainView() {
    Logger.debug("MraidUIView#prepareMainView: loading MRaid View")
    // The state is marked as MRAID before the web client is installed and the web view is
    // attached.
    viewModel.viewState = MraidAdType(AdFormat.MRAID)
    mraidEngine.setWebClient(MraidWebViewClient(viewModel, SdkInstance.sdkInstance.errorReporter, mraidEngine))
    val target = binding.adContainer
    mraidEngine.attachTo(target)
    attachTouchListeners()
  }

  override fun attachTouchListeners() {
    // All four views share this listener, and onTouch returns false, so their own click handling
    // still runs.
    listOf(binding.countdownClose, binding.skipVideo, binding.close, binding.installPrompt).forEach { view ->
      view.setOnTouchListener(this)
    }
    // Posting waits until countdownClose is laid out, so centerOf sees its real position as the
    // initial end point.
    binding.countdownClose.post {
      val endPoint = viewModel.stateHandler.endPoint
      val countdownClose = binding.countdownClose
      endPoint.set(ViewUtils.centerOf(countdownClose))
    }
    mraidEngine.webView?.setOnTouchListener(this)
  }

  /** Loads the install-prompt HTML overlay in the WebView. */
  protected fun showInstallPrompt() {
    // The prompt stays hidden while its page is set up; showVideoFrame is what makes it visible.
    ViewUtils.setGone(binding.installPrompt)
    binding.installPrompt.apply {
      val settings = settings
      settings.javaScriptEnabled = true
      isClickable = false
      // File access is needed because the page loads from a file URL: the end-card path with the
      // install-prompt params appended directly.
      settings.allowFileAccess = true
      setBackgroundColor(Color.TRANSPARENT)
      webViewClient = WebViewClient()
      webChromeClient = WebChromeClient()
      // JsBridge exposes the view model to the page's scripts under this name.
      addJavascriptInterface(JsBridge(viewModel), "Privonor")
      isScrollContainer = false
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      val ext = viewModel.cachedResponse!!.response.bid_response.ext
      val privonorExt = ext?.privonor_ext
      // endCardRef must hold a value, or the `!!` throws.
      loadUrl("file:///" + viewModel.endCardRef.get()!!.path + privonorExt?.install_prompt?.params)
    }
  }

  /**
   * Shows the install prompt and, for video ads, a still frame of the video in place of
   * the web view and the player.
   * If the ad repository is not ready, closes the ad instead.
   */
  protected fun showVideoFrame() {
    if (!viewModel.isReady) {
      return viewModel.onCloseClicked()
    }
    viewModel.viewState = RewardAdType
    ViewUtils.showView(binding.installPrompt)
    ViewUtils.setGone(binding.close)
    // The close time is reset to zero while the close button is hidden for the prompt.
    viewModel.stateHandler.closeTime.set(0L)
    val vastAd = viewModel.cachedResponse!!.vastAd
    viewModel.buildClickExtras(TrackRequest.Extras.Click.Location.INSTALL_PROMPT)
    if (vastAd != null) {
      // Ads without VAST data, or a player with no URL, get only the prompt and no still frame.
      val videoUrl = binding.videoPlayer.getVideoUrl() ?: return
      val positionMs = viewModel.stateHandler.duration.toInt()
      // duration is treated as milliseconds and scaled to the microseconds getFrameAtTime expects,
      // and a negative value becomes 0; for example 2500 becomes 2,500,000 µs, and the nearest
      // sync frame is taken.
      val mediaTime = (positionMs.takeIf { it >= 0 }
        ?: 0) * 1000
      var retriever: MediaMetadataRetriever? = null
      val bitmap = try {
        retriever = MediaMetadataRetriever()
        val file = File(videoUrl)
        // Only a local file is read; a missing file yields a null bitmap without an error.
        if (file.exists()) {
          retriever.setDataSource(file.absolutePath)
          retriever.getFrameAtTime(mediaTime.toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } else null
      } catch (e: Exception) {
        Logger.error("MraidUiView#showVideoFrame: no video frame", e)
        null
      } finally {
        // The retriever is released whether extraction succeeded or threw.
        retriever?.release()
      }
      // The web view and player are hidden only when a frame was extracted; otherwise both stay
      // visible.
      bitmap?.let { bm ->
        val videoFrame = binding.adImageHolder
        videoFrame.setImageBitmap(bm)
        ViewUtils.showView(videoFrame)
        val webView = mraidEngine.webView
        if (webView != null) {
          ViewUtils.hideView(webView)
        }
        ViewUtils.hideView(binding.videoPlayer)
      }
    }
  }

  override fun onTouch(v: View, event: MotionEvent?): Boolean {
    // Only a finger lift records points; down and move events pass through untouched.
    if (event?.actionMasked == MotionEvent.ACTION_UP) {
      // Lifting on a countdown view also moves the end point to that view's centre.
      if (v is CountDownView) {
        val endPoint = viewModel.stateHandler.endPoint
        val center = ViewUtils.centerOf(v)
        endPoint.set(center)
      }
      val x = event.rawX
      val y = event.rawY
      viewModel.stateHandler.startPoint.set(x, y)
    }
    // Returning false leaves the event unconsumed, so normal clicks still fire.
    return false
  }
}
