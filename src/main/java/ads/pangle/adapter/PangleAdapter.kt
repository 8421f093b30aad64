/*
 * Loads Pangle banner, interstitial and rewarded ads through one TTAdNative, using the bid markup
 * and Pangle placement id from each cached response. Loaded full-screen objects are kept in
 * fields, and the loaded banner is kept in a delegated property that mirrors its presence into
 * shownFlag. The show methods attach a listener built around the cached response and then call the
 * SDK's show. Those listeners call back into trackClick, onAdShown, trackSkip, onAdClosed,
 * onAdCompleted and handleShowError, which fan out to tracking, billing, metadata and listener
 * notification. The SDK itself is initialized from onConfigUpdated, guarded by the ready, active
 * and loaded flags.
 */
package ads.pangle.adapter

import ads.adapter.base.AdAdapter
import ads.adapter.base.AdapterConfig
import ads.adapter.base.BaseAdAdapter
import app.ads.AdListenerDispatcher
import app.ads.BillingRepository
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.cache.CacheableAdResponse
import app.error.AdError
import app.banner.BannerViewHandler
import app.log.Logger
import app.core.SdkInstance
import app.sentry.SentryReporter
import app.reporting.level.LogLevel
import app.executor.TaskExecutor
import app.adview.vast.tracking.TrackingEvent

import android.content.Context

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.adapter.PangleAdapterInfo

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import org.json.JSONArray
import org.json.JSONObject

internal class PangleAdapter(
    applicationContext: Context,
    val metadataRepository: MetadataRepository,
    val billingRepository: BillingRepository,
    val notifyRepository: AdListenerDispatcher,
    val eventTrackingRepository: EventTrackingRepository,
    val sentryReport: SentryReporter,
    val executors: TaskExecutor,
    val bannerViewHandler: BannerViewHandler,
) : BaseAdAdapter<PangleAdapterInfo>() {
    val context = applicationContext

    /**
     * Set by the interstitial load callback and read by showInterstitialAd and showAd; it stays
     * null until a load succeeds.
     */
    private var fullScreenVideoAd: TTFullScreenVideoAd? = null
    /**
     * Set by the rewarded load callback and read by showRewardedAd and showAd.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Created on the first load request and reused for every later banner, interstitial and
     * rewarded load.
     */
    val adNative: TTAdNative by lazy { TTAdSdk.getAdManager().createAdNative(context) }

    /**
     * The response argument is not inspected; validity depends only on readyFlag and on whether
     * the SDK finished initializing.
     */
    override fun validateResponse(cacheableAdResponse: CacheableAdResponse) =
        readyFlag.get() && TTAdSdk.isInitSuccess()

    override fun showBannerAd(placementId: String) {
        bannerViewHandler.showBannerView(placementId)
    }

    /**
     * Destroys and drops the banner, and the assignment through BannerAdProperty sets shownFlag to
     * false; the view held by bannerViewHandler is not touched here.
     */
    override fun hideBannerAd(placementId: String) {
        bannerAd?.destroy()
        bannerAd = null
    }

    override fun showRewardedAd(context: Context, placementId: String) {
        metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_REWARDED)?.let { cachedAd ->
            if (rewardVideoAd == null) {
                handleShowError(cachedAd)
            }
            // The listener is attached before showing so that show, close and reward callbacks
            // reach this adapter with the right cached response.
            rewardVideoAd?.setRewardAdInteractionListener(
                PangleRewardListener(
                    this@PangleAdapter,
                    cachedAd
                )
            )
            rewardVideoAd?.showRewardVideoAd(AdAdapter.AdBidderMapper.getActivity(context))
        }
    }

    override fun showInterstitialAd(context: Context, placementId: String) {
        metadataRepository.getCachedAd(placementId, PlacementType.VIDEO_INTERSTITIAL)?.let { cachedAd ->
            if (fullScreenVideoAd == null) {
                handleShowError(cachedAd)
            }
            fullScreenVideoAd?.setFullScreenVideoAdInteractionListener(
                PangleFullScreenListener(
                    this,
                    cachedAd
                )
            )
            fullScreenVideoAd?.showFullScreenVideoAd(AdAdapter.AdBidderMapper.getActivity(context))
        }
    }

    /**
     * Both the base readiness and a successful SDK init are required, so onConfigUpdated keeps
     * initializing until the SDK reports success.
     */
    override fun isReady() = super.isReady() && TTAdSdk.isInitSuccess()

    override fun isAvailable(): Boolean {
        // The Pangle SDK is optional; it is available only if its classes are on the classpath
        val available: Boolean? = try {
            Class.forName("com.bytedance.sdk.openadsdk.TTAdConfig")
            true
        } catch (e: Exception) {
            Logger.warning("tryOptional WARNING", e)
            // The error reporter is used only after the SDK instance exists; otherwise only a hint
            // to initialize is logged.
            if (SdkInstance.isInitialized()) {
                SdkInstance.errorReporter().report("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.info("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        }
        // The catch branch yields null, which maps to false here.
        return available ?: false
    }

    override fun onConfigUpdated(dataConfig: AdapterConfig?) {
        super.onConfigUpdated(dataConfig)
        // Other config types reach only the base class.
        if (dataConfig !is PangleAdapterInfo) return
        // Init runs only when readyFlag is set, no init is in flight and the adapter is not yet
        // ready. Setting activeFlag first makes repeated config updates during init return without
        // starting a second one.
        if (readyFlag.get() && !activeFlag.get() && !isReady()) {
            activeFlag.set(true)
            config = dataConfig
            val dataList = JSONArray()
            dataList.put(JSONObject().apply {
                put("name", "mediation")
                put("value", "privonor")
            })
            dataList.put(JSONObject().apply {
                put("name", "adapter_version")
                put("value", "1.0.5.1")
            })
            val data = dataList.toString()
            val ttAdConfig = TTAdConfig.Builder()
                .appId(config?.appId)
                .supportMultiProcess(false)
                .data(data)
                .setGDPR(1)
                .coppa(0)
                .build()
            TTAdSdk.init(context, ttAdConfig, object : TTAdSdk.InitCallback {
                // Clearing activeFlag lets a later config update retry init. The report carries
                // the SDK status and message as an error map, plus the bidder name.
                override fun fail(status: Int, errorMsg: String?) {
                    Logger.debug("PangleAdapter#fail: $errorMsg")
                    activeFlag.set(false)
                    loadedFlag.set(false)
                    val error = AdError("Error initializing Pangle")
                    val map = mutableMapOf<String, String>()
                    map.putAll(AdError(status.toString(), errorMsg ?: "").toErrorMap())
                    map["bidder.name"] = AdvancedBidding.PANGLE.name
                    sentryReport.report("ERROR_INITIALIZE_ADAPTER", error, null, map)
                }

                // Clears the in-flight flag and marks the adapter loaded; isReady now also sees
                // TTAdSdk.isInitSuccess.
                override fun success() {
                    Logger.debug("PangleAdapter#success: ")
                    activeFlag.set(false)
                    loadedFlag.set(true)
                }
            })
        }
    }

    /**
     * Every assignment goes through BannerAdProperty, so shownFlag always reflects whether a
     * banner object is held.
     */
    private var bannerAd: TTNativeExpressAd? by BannerAdProperty(this)

    override fun handleBannerAdResponse(adResponse: CacheableAdResponse) {
        Logger.debug("PangleAdapter#handleBannerAdResponse: ${adResponse.response.bid_response.adm}")
        // bannerSize is null when no holder is registered for the placement, and that null is
        // passed on to resolveBannerSize.
        val bannerBinding = bannerViewHandler.getBannerViewHolder(adResponse.placementId)
        val bannerSize = bannerBinding?.config?.bannerSize
        val pangleBannerInfo = resolveBannerSize(bannerSize, adResponse)
        val adSlot = AdSlot.Builder()
            .setCodeId(adResponse.response.pangle?.placement_id)
            .setExpressViewAcceptedSize(pangleBannerInfo.width, pangleBannerInfo.height)
            .withBid(adResponse.response.bid_response.adm)
            .build()
        adNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            // A load failure is reported with the SDK code and message, then listeners get a
            // BANNER error for this placement; nothing is cached.
            override fun onError(code: Int, message: String?) {
                val wrapper = AdError("Unable to load Banner")
                sentryReport.report(
                    "ERROR_HANDLE_LOAD_BY_ADAPTER",
                    wrapper,
                    adResponse.response,
                    AdError(code.toString(), message).toErrorMap()
                )
                notifyRepository.notifyAdError(wrapper, PlacementType.BANNER, adResponse.placementId)
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // A null or empty list ends the load silently: no success and no error is
                // notified.
                if (!ads.isNullOrEmpty()) {
                    // Only the first returned ad is used.
                    val ttBannerAd = ads[0]
                    ttBannerAd.setExpressInteractionListener(
                        BannerInteractionListener(
                            this@PangleAdapter,
                            adResponse
                        )
                    )
                    // Render results arrive in BannerInteractionListener, which shows the view or
                    // reports a show error. Success below is notified without waiting for the
                    // render outcome.
                    ttBannerAd.render()
                    // The banner held before is destroyed. Assigning a non-null banner sets
                    // shownFlag to true.
                    bannerAd?.destroy()
                    bannerAd = ttBannerAd
                    metadataRepository.cacheAd(adResponse)
                    notifySuccess(adResponse)
                }
            }
        })
    }

    override fun showAd(context: Context, placementId: String, type: PlacementType) {
        // Banners never have a held full-screen object, so they always take the cached-load path.
        val shown = when (type) {
            PlacementType.VIDEO_INTERSTITIAL -> fullScreenVideoAd
            PlacementType.VIDEO_REWARDED -> rewardVideoAd
            PlacementType.BANNER -> null
        }
        if (shown == null) {
            // With nothing loaded, the cached response is loaded first and shown only once that
            // load succeeds.
            executors.execute { showAdWhenCached(placementId, type, context) }
        } else {
            // An object is already loaded, so the base show flow runs directly on the executor.
            executors.submit { super.showAd(context, placementId, type) }
        }
    }

    private fun showAdWhenCached(placementId: String, type: PlacementType, context: Context) {
        // No cached ad for the placement and type means nothing is loaded, shown or reported.
        metadataRepository.getCachedAd(placementId, type)?.let {
            loadAd(it) { _, result ->
                when (result) {
                    is PrivonorResults.Fail -> {
                        handleShowError(
                            it,
                            AdError("Pangle Ad handler is null and unable to handle cache")
                        )
                    }
                    is PrivonorResults.Success -> {
                        executors.submit { super.showAd(context, placementId, type) }
                    }
                }
            }
        }
    }

    /**
     * Like the banner path, but with no accepted-size setting; the code id is null when the
     * response has no Pangle section.
     */
    override fun handleInterstitialAdResponse(adResponse: CacheableAdResponse) {
        val adSlot = AdSlot.Builder()
            .setCodeId(adResponse.response.pangle?.placement_id)
            .withBid(adResponse.response.bid_response.adm)
            .build()
        adNative.loadFullScreenVideoAd(
            adSlot,
            object : TTAdNative.FullScreenVideoAdListener {
                // Listeners are notified with the placement type taken from the response before
                // the failure is reported.
                override fun onError(code: Int, message: String?) {
                    val wrapper = AdError("Failed to load Pangle INT Ad")
                    Logger.error("pangle Error: $message", wrapper)
                    notifyFailure(adResponse.response.placement.type, wrapper)
                    sentryReport.report(
                        "ERROR_HANDLE_LOAD_BY_ADAPTER",
                        wrapper,
                        adResponse.response,
                        AdError(code.toString(), message).toErrorMap()
                    )
                }

                override fun onFullScreenVideoAdLoad(adInt: TTFullScreenVideoAd?) {
                    // Stored as given, even if the SDK passes null; the response is then cached
                    // and success is notified.
                    fullScreenVideoAd = adInt
                    metadataRepository.cacheAd(adResponse)
                    notifySuccess(adResponse)
                }

                // Only logs; the ad already counts as loaded from onFullScreenVideoAdLoad.
                override fun onFullScreenVideoCached() {
                    Logger.debug("PangleAdapter#onFullScreenVideoCached: ")
                }
            })
    }

    override fun handleRewardedAdResponse(adResponse: CacheableAdResponse) {
        val adSlot = AdSlot.Builder()
            .setCodeId(adResponse.response.pangle?.placement_id)
            .withBid(adResponse.response.bid_response.adm)
            .build()
        adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                val wrapper = AdError("Failed to load Pangle Rewarded Ad")
                Logger.error("pangle Error: $message", wrapper)
                notifyFailure(adResponse.response.placement.type, wrapper)
                sentryReport.report(
                    "ERROR_HANDLE_LOAD_BY_ADAPTER",
                    wrapper,
                    adResponse.response,
                    AdError(code.toString(), message).toErrorMap()
                )
            }

            // Same handling as the interstitial load: store, cache, notify success.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                rewardVideoAd = ad
                metadataRepository.cacheAd(adResponse)
                notifySuccess(adResponse)
            }

            override fun onRewardVideoCached() {
                Logger.debug("PangleAdapter#onRewardVideoCached: ")
            }

        })
    }

    fun trackClick(adResponse: CacheableAdResponse) {
        eventTrackingRepository.track(TrackingEvent("CLICKTRACKING"), adResponse.response)
    }

    /**
     * Order: mark the cached ad shown, bill the impression, notify shown, track START, then
     * publish impression data built from the same response.
     */
    fun onAdShown(adResponse: CacheableAdResponse) {
        metadataRepository.markAdShown(
            adResponse.placementId,
            adResponse.requestId,
            adResponse.response.placement.type
        )
        billingRepository.billImpression(adResponse.response)
        notifyRepository.notifyAdShown(adResponse.response)
        eventTrackingRepository.track(TrackingEvent("START"), adResponse.response)
        notifyRepository.notifyImpression(metadataRepository.getImpressionData(adResponse.response))
    }

    fun trackSkip(adResponse: CacheableAdResponse) {
        eventTrackingRepository.track(TrackingEvent("SKIP"), adResponse.response)
    }

    /**
     * Clears the cached entry keyed by placement, type and request id before notifying dismissal
     * and tracking CLOSE.
     */
    fun onAdClosed(adResponse: CacheableAdResponse) {
        metadataRepository.clearCachedAd(
            adResponse.placementId,
            adResponse.response.placement.type,
            adResponse.requestId
        )
        notifyRepository.notifyAdDismissed(adResponse.response)
        eventTrackingRepository.track(TrackingEvent("CLOSE"), adResponse.response)
    }

    fun onAdCompleted(adResponse: CacheableAdResponse) {
        eventTrackingRepository.track(TrackingEvent("COMPLETE"), adResponse.response)
    }

    fun handleShowError(adResponse: CacheableAdResponse, e: Exception? = null) {
        // An AdError is kept as is; any other exception is wrapped with its message; with no
        // exception the message is "Unable to show Pangle Ad". For example, an
        // IllegalStateException("boom") becomes AdError("", "boom", null).
        val adError =
            e as? AdError ?: AdError(
                "",
                e?.message ?: "Unable to show Pangle Ad",
                null
            )
        sentryReport.report(
            "ERROR_SHOW_AD_BY_ADAPTER",
            adError,
            adResponse.response,
            adError.toErrorMap()
        )
        // Listeners receive a wrapper whose cause is the error reported above.
        notifyRepository.notifyAdError(
            AdError("Unable to show Ad", adError),
            adResponse.response.placement.type,
            adResponse.placementId
        )
        // Clearing the entry means a later show for this placement finds no cached ad and does
        // nothing.
        metadataRepository.clearCachedAd(
            adResponse.placementId,
            adResponse.response.placement.type,
            adResponse.requestId
        )
    }

    /**
     * Ensure Shown is calculated correctly:
     * - shown is false when this property is null
     * - shown is true when this property is set to a non null value
     */
    private class BannerAdProperty(val adapter: PangleAdapter) :
        ObservableProperty<TTNativeExpressAd?>(null) {
        /**
         * Runs after every assignment, including one that keeps the same value, so shownFlag is
         * rewritten each time.
         */
        override fun afterChange(
            property: KProperty<*>,
            oldValue: TTNativeExpressAd?,
            newValue: TTNativeExpressAd?
        ) {
            // When value is not null, then shown flag is true, otherwise shown is false
            adapter.shownFlag.set(newValue != null)
        }
    }

}
