/*
 * Keeps one WebView per placement ID in a concurrent map, loads each bid's markup into it and
 * opens the links it clicks. getOrCreateWebView must run before loadData for a placement, or
 * loadData loads nothing and reports a failure to sentry instead. loadData stores the response in
 * the placement's holder, and both openUrl and BannerWebViewClient's page-finished tracking read
 * it from there. A click is resolved through bannerAction on the executor, then opened from the
 * host activity that bannerViewHandler holds.
 */
package app.banner.engine

import app.banner.common.AbstractBannerEngine
import app.cache.CacheableAdResponse
import ads.adapter.base.AdAdapter.AdBidderMapper
import app.error.AdError
import app.executor.TaskExecutor
import app.log.Logger
import app.sentry.SentryReporter
import app.banner.BannerViewHandler
import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap

internal class BannerEngine(
    private val context: Context,
    private val executor: TaskExecutor,
    private val bannerViewHandler: BannerViewHandler,
    private val sentry: SentryReporter,
    val bannerAction: BannerAction
) : AbstractBannerEngine() {

    /**
     * Keyed by placement ID and shared with BannerWebViewClient, which reads the stored response
     * from it when a page finishes.
     */
    val engines by lazy {
        ConcurrentHashMap<String, BannerEngineDataHolder>()
    }

    fun getOrCreateWebView(
        placementId: String, onComplete: (WebView) -> Unit
    ) {

        // An existing WebView is handed back at once on the caller's thread, with no executor
        // task.
        if (engines.containsKey(placementId)) {
            onComplete(engines[placementId]?.webView!!)
            return
        }

        // The get() blocks the caller until the task ends, so onComplete has already run when this
        // method returns.
        executor.submit {
            val webView = context.buildWebView(
                BannerWebViewClient(
                    placementId, this
                )
            )

            webView.setBackgroundColor(Color.TRANSPARENT)

            // The holder starts with no response; loadData fills it in later.
            engines[placementId] = BannerEngineDataHolder(
                placementId, webView, null
            )

            onComplete(webView)
        }.get()
    }

    fun loadData(cacheableAdResponse: CacheableAdResponse) {
        engines[cacheableAdResponse.placementId]?.apply {
            this.cacheableAdResponse = cacheableAdResponse

            executor.submit {
                val srcId = cacheableAdResponse.response.bid_response.crid ?: cacheableAdResponse.response.bid_response.cid
                ?: cacheableAdResponse.response.bid_response.id
                // The adm markup is loaded as HTML under that base URL, so relative links in the
                // markup resolve against it.
                webView.loadDataWithBaseURL(
                    "https://banner.example/$srcId",
                    cacheableAdResponse.response.bid_response.adm,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        } ?: run {
            // Reached when no holder exists for the placement, which happens when
            // getOrCreateWebView has not run for it.
            AdBidderMapper.reportSentry(
                sentry,
                "FAIL_LOADING_BANNER",
                "trying to load Data and webview is not ready",
                cacheableAdResponse.response
            )
        }

    }

    fun openUrl(placementId: String, url: String) {
        // Nothing happens until loadData has stored a response for this placement.
        executor.execute {
            engines[placementId]?.cacheableAdResponse?.let { response ->
                try {
                    val finalUrl = bannerAction.resolveClickUrl(url, response.response)

                    // The link opens only if the host activity is still held; otherwise the click
                    // is silently dropped.
                    executor.submit {
                        bannerViewHandler.getBannerViewHolder(placementId)?.bannerHostActivity?.get()
                            ?.let { context ->
                                AdBidderMapper.openLink(
                                    context,
                                    finalUrl
                                )
                            }
                    }
                } catch (e: Exception) {
                    // Any failure while resolving the URL is logged and reported, and the link is
                    // not opened.
                    Logger.error("BannerEngine#openUrl: $url", e)
                    AdBidderMapper.reportSentryException(
                        sentry,
                        "UNABLE_TO_LAUNCH_URL",
                        AdError("failed to launch Url"),
                        response.response,
                        url
                    )
                }
            }
        }
    }
}
