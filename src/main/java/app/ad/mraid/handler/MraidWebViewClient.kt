package app.ad.mraid.handler

import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.log.Logger
import app.adview.state.AdViewModel
import app.banner.common.AdFormat
import app.ad.sdk.presentation.model.web.WebClientCallbacks
import app.mraid.engine.MraidEngine
import app.ad.sdk.presentation.mraid.bridge.MraidState
import app.adview.mraid.bridge.MraidMethod
import app.adview.vast.tracking.TrackingEvent
import app.sentry.SentryReporter

internal class MraidWebViewClient(
    private val viewModel: AdViewModel,
    private val sentry: SentryReporter,
    private val mraidEngine: MraidEngine
) : WebClientCallbacks {
    override fun onPageFinished(webView: WebView?, url: String?) {
        Logger.debug("MraidViewHandler#onPageFinished: is called")
        // When cachedResponse is null, each step that needs the response is skipped, but the
        // beacon, the three injections and the s2sEvent reset still run.
        val requestAdResponse = viewModel.cachedResponse?.response
        requestAdResponse?.let {
            viewModel.handleAdResponse(it)
        }
        viewModel.sendBeacon()
        mraidEngine.injectJavascript("privonorBridge.setIsViewable(${true})")
        // The state and supports commands come from the engine's command builder and follow the
        // viewability call, with all five supports flags passed as false.
        mraidEngine.injectJavascript(mraidEngine.commandBuilder().setState(MraidState.DEFAULT))
        mraidEngine.injectJavascript(mraidEngine.commandBuilder().setSupports(false, false, false, false, false))
        requestAdResponse?.let { viewModel.handleAdError(it) }
        if (requestAdResponse != null) {
            viewModel.onAdShown(requestAdResponse)
        }
        viewModel.s2sEvent.value = null
    }

    override fun shouldInterceptRequest(
        webView: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        Logger.debug(
            "MraidViewHandler#shouldInterceptRequest: url: ${request?.url} method: ${request?.method}",
        )
        // Returning null lets the WebView load every resource itself, so this override only logs.
        return null
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (request != null) {
            val uri = request.url
            when (uri.scheme) {
                // Commands sent by the creative through the mraid:// scheme
                "mraid" -> {
                    val host = uri.host
                    // A host that is missing or matches no mraidHost falls back to
                    // MraidMethod.UNKNOWN, so the command still gets a callComplete reply.
                    val mraidMethod = MraidMethod.values().firstOrNull {
                        it.mraidHost == host
                    } ?: MraidMethod.UNKNOWN
                    // Only CLOSE and OPEN get an event name; any other method is tracked under an
                    // empty name.
                    val trackingEventName = when (mraidMethod) {
                        MraidMethod.CLOSE -> "CLOSE"
                        MraidMethod.OPEN -> "CLICKTRACKING"
                        else -> ""
                    }
                    if (viewModel.cachedResponse != null) {
                        TrackingEvent(
                            trackingEventName,
                            viewModel.buildClickExtras(viewModel.getClickLocation(viewModel.stateHandler.viewState)),
                            listOf(uri.toString())
                        ).let { trackingEvent ->
                            viewModel.bindAdState(trackingEvent)
                        }
                    }
                    when (mraidMethod) {
                        MraidMethod.CLOSE -> {
                            viewModel.onCloseClicked()
                        }

                        MraidMethod.OPEN -> {
                            // Repeated query parameters are joined with commas
                            val params = LinkedHashMap<String, String>()
                            uri.queryParameterNames?.forEach { name ->
                                params[name] = uri.getQueryParameters(name).joinToString(",")
                            }
                            params["url"]?.let { webUrl ->
                                viewModel.handleClick(webUrl)
                            }
                        }

                        else -> {
                            Logger.debug("Mraid: $mraidMethod is not supported in Example Ads")
                        }
                    }
                    // callComplete is injected for every mraid command, including unsupported
                    // ones, and only after the action has run.
                    mraidEngine.injectJavascript(mraidEngine.commandBuilder().callComplete(mraidMethod))
                }

                else -> {
                    // The full URL of the link is taken.
                    var clickedUrl: String? = uri.toString()
                    // The ad format, not the URL, picks how a non-mraid link is handled. Formats
                    // other than VIDEO, STATIC and MRAID drop the click but still consume the
                    // navigation.
                    val currentState = viewModel.stateHandler.format
                    when (currentState) {
                        AdFormat.VIDEO -> {
                            // Without cached VAST data, the navigation is consumed with no
                            // tracking and no click.
                            val clickData = viewModel.cachedVastData ?: return true
                            // The click URL is reported first, then the clicked URL if it is
                            // valid.
                            val clickEvents = clickData.clickTrackingUrl?.let { mutableListOf(it) } ?: mutableListOf<String>()
                            // With clickTrackingUrl T and a valid clicked URL U, the event reports
                            // [T, U]. An invalid clicked URL gives [T], or an empty list when T is
                            // null.
                            if (URLUtil.isValidUrl(clickedUrl)) {
                                clickEvents.add(clickedUrl!!)
                            }
                            // After tracking, the URL that is opened is the VAST clickThroughUrl
                            // when present, and otherwise the clicked URL.
                            TrackingEvent(
                                event = "CLICKTRACKING",
                                clickExtras = viewModel.buildClickExtras(viewModel.getClickLocation(viewModel.stateHandler.viewState)),
                                url = clickEvents
                            ).let { trackingEvent ->
                                viewModel.bindAdState(trackingEvent)
                            }
                            (clickData.clickThroughUrl ?: clickedUrl)?.let { url ->
                                viewModel.handleClick(url)
                            }
                        }

                        AdFormat.STATIC, AdFormat.MRAID -> {
                            // The same URL is both reported in the tracking event and opened.
                            clickedUrl?.let { url ->
                                val parameters =
                                    viewModel.buildClickExtras(viewModel.getClickLocation(viewModel.stateHandler.viewState))
                                TrackingEvent(
                                    "CLICKTRACKING",
                                    parameters,
                                    listOf(url)
                                ).let { trackingEvent ->
                                    viewModel.bindAdState(trackingEvent)
                                }
                                viewModel.handleClick(url)
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
        // Returning true stops the WebView from loading the URL itself, including when the request
        // is null.
        return true
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        Logger.debug(
            "onReceivedHttpError: request: $request and error: $errorResponse"
        )
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        Logger.debug(
            "onRenderProcessGone: detail: $detail"
        )
        // Returning true reports the render-process loss as handled, so the app process is not
        // terminated because of it.
        return true
    }
}
