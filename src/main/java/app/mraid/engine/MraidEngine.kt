/*
 * Owns at most one WebView for a full-screen creative, plus flags about its page. attachTo makes
 * the WebView lazily and moves it into a container, and loadMarkup loads the creative's HTML.
 * injectJavascript, fed by the strings of CommandBuilder and Scripts, drives the page's
 * privonorBridge. EngineClient passes page events to the WebClientCallbacks given to setWebClient.
 * destroy removes the view and resets the load and page flags, so the engine can serve the next
 * ad.
 */
package app.mraid.engine

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.ad.sdk.presentation.model.web.WebClientCallbacks
import app.ad.sdk.presentation.mraid.bridge.MraidState
import app.adview.mraid.bridge.DisplayConfig
import app.adview.mraid.bridge.MraidMethod
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the WebView of a full-screen creative and talks to the page's bridge (privonorBridge).
 * The WebView is made for the activity it is attached to and destroyed with it.
 */
class MraidEngine {
    var webView: WebView? = null
        private set
    var webClientCallbacks: WebClientCallbacks? = null
        private set
    var isLoaded = false
        private set
    val isPageReady = AtomicBoolean(false)
    val mainViewShown = AtomicBoolean(false)
    val isLightBackground = true
    val scripts = Scripts()

    fun setWebClient(callbacks: WebClientCallbacks) {
        webClientCallbacks = callbacks
    }

    /** Puts the WebView in the container, making it on first use. */
    @SuppressLint("SetJavaScriptEnabled")
    fun attachTo(container: ViewGroup) {
        // Only a newly made WebView gets JavaScript, a transparent background and the
        // EngineClient; a reused one keeps its page and client.
        val view = webView ?: WebView(container.context).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = EngineClient()
            webView = this
        }
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is detached from its old parent just above, since addView throws
        // IllegalStateException for a child that still has a parent; it then fills the container.
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun loadMarkup(html: String, response: RequestAdResponse) {
        // isLoaded is set even with no WebView, and then nothing loads, so attachTo has to come
        // first.
        isLoaded = true
        // Relative URLs in the markup resolve against this base URL, which carries the bid
        // response id.
        webView?.loadDataWithBaseURL("https://ad.example/${response.bid_response.id}", html, "text/html", "UTF-8", null)
    }

    fun injectJavascript(script: String) {
        // Runs with no result callback and does nothing without a WebView; like every WebView
        // call, it belongs on the main thread.
        webView?.evaluateJavascript(script, null)
    }

    fun notifyMainViewShown() = injectJavascript("privonorBridge.notifyMainViewShown()")

    fun commandBuilder() = CommandBuilder()

    fun destroy() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
        webClientCallbacks = null
        isLoaded = false
        isPageReady.set(false)
        mainViewShown.set(false)
    }

    /** The bridge calls that answer the creative. */
    class CommandBuilder {
        fun setState(state: MraidState) = "privonorBridge.setState('${state.jsName}')"

        fun setSupports(sms: Boolean, tel: Boolean, calendar: Boolean, storePicture: Boolean, inlineVideo: Boolean) =
            "privonorBridge.setSupports($sms,$tel,$calendar,$storePicture,$inlineVideo)"

        fun callComplete(method: MraidMethod) = "privonorBridge.callComplete('${method.mraidHost}')"
    }

    /** The bridge calls that tell the creative its geometry. */
    class Scripts {
        /**
         * Takes the "screen" entry in dp: with density 2.0 and a 1080×1920 screen recorded at 0,0,
         * it gives privonorBridge.setScreenSize(0,0,540,960), and an unrecorded entry gives
         * 0,0,0,0.
         */
        fun screenSizeScript(config: DisplayConfig) = "privonorBridge.setScreenSize(${config.dp("screen")})"

        /**
         * Sends default and current positions as two statements in one script, both from
         * DisplayConfig entries in dp.
         */
        fun viewportScript(config: DisplayConfig) =
            "privonorBridge.setDefaultPosition(${config.dp("default_view")});" +
                "privonorBridge.setCurrentPosition(${config.dp("current_view")})"
    }

    /**
     * As an inner class it reads the engine's current webClientCallbacks at each event, so
     * callbacks set after the WebView was made still apply; with none set, the Boolean hooks
     * return false.
     */
    private inner class EngineClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Set before the callback runs, so the callback already sees the page as ready.
            isPageReady.set(true)
            webClientCallbacks?.onPageFinished(view, url)
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
            webClientCallbacks?.shouldInterceptRequest(view, request)

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            webClientCallbacks?.shouldOverrideUrlLoading(view, request) ?: false

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            webClientCallbacks?.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
            webClientCallbacks?.onRenderProcessGone(view, detail) ?: false
    }
}
