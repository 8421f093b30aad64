/*
 * Bridges the Vungle SDK into the ad pipeline by initializing Vungle from a VungleAdapterInfo
 * config, loading bid markup for full-screen or banner placements, checking that a cached response
 * can still play, and then playing or mounting it. Load and playback results come back through
 * VungleLoadListener and VunglePlayListener, which call back into this class. activeFlag marks an
 * initialization in progress, loadedFlag records its outcome, and shownFlag tracks whether a
 * banner is held. Failures are reported with Vungle-specific data from toErrorMap.
 */
package app.adapter.vungle

import ads.adapter.base.AdapterConfig
import ads.adapter.base.BaseAdAdapter
import app.banner.BannerViewHandler
import app.error.AdError
import app.sdk.core.errors.AdLoadError
import app.cache.CacheableAdResponse
import app.sentry.SentryReporter
import app.reporting.level.LogLevel
import app.ads.AdListenerDispatcher
import app.ads.BillingRepository
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.core.SdkInstance
import app.log.Logger
import android.app.Application
import android.content.Context
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleBanner
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import kotlin.properties.Delegates

internal class VungleAdapter(
  val app: Application,
  val metadataRepository: MetadataRepository,
  val billingRepository: BillingRepository,
  val notifyRepository: AdListenerDispatcher,
  val eventTrackingRepository: EventTrackingRepository,
  val sentryReport: SentryReporter,
  val bannerViewHandler: BannerViewHandler
) : BaseAdAdapter<VungleAdapterInfo>() {
  /**
   * Sent to Vungle as the wrapper version in initializeVungle.
   */
  private val wrapperVersion = "22.0.0"

  /**
   * Every assignment to bannerAd updates shownFlag: it becomes true when a banner is stored and
   * false when the field is cleared to null.
   */
  private val bannerAdDelegate = Delegates.observable<VungleBanner?>(null) { _, _, newBannerAd ->
    shownFlag.set(newBannerAd != null)
  }

  private var bannerAd: VungleBanner? by bannerAdDelegate

  override fun loadAd(
    cacheableAdResponse: CacheableAdResponse,
    callback: (type: PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit
  ) {
    placementCallback = callback
    if (cacheableAdResponse.response.placement.type == PlacementType.BANNER) {
      handleBannerAdResponse(cacheableAdResponse)
      return
    } else {
      // This throws if the response has no vungle block. Blank markup stops here with a load
      // error, and Vungle is never asked to load.
      val placementId = cacheableAdResponse.response.vungle?.placement_id!!
      val markup = cacheableAdResponse.response.bid_response.adm
      if (markup.isNullOrBlank()) {
        handleLoadError(cacheableAdResponse, AdError("empty markup"))
        return
      }
      Vungle.loadAd(placementId, markup, AdConfig(), VungleLoadListener(this, cacheableAdResponse))
    }
  }

  override fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
    val markup = cacheableAdResponse.response.bid_response.adm
    // The size is resolved before the markup check, and the same BannerAdConfig is handed to the
    // load listener.
    val size = resolveBannerSize(
      bannerViewHandler.getBannerSize(cacheableAdResponse.placementId),
      cacheableAdResponse
    )
    val adConfig = BannerAdConfig(size.toVungleAdSize())

    if (markup.isNullOrBlank()) {
      handleLoadError(cacheableAdResponse, AdError("empty markup"))
    } else {
      Banners.loadBanner(
        cacheableAdResponse.response.vungle?.placement_id!!,
        markup,
        adConfig,
        VungleLoadListener(this, cacheableAdResponse, adConfig)
      )
    }
  }

  // Maps each PrivonorBannerSize to the Vungle size of the same dimensions
  fun PrivonorBannerSize.toVungleAdSize(): AdConfig.AdSize {
    // The when must cover every PrivonorBannerSize, so a new size will not compile until it is
    // given a mapping here.
    return when (this) {
      PrivonorBannerSize.MOBILE_LEADERBOARD -> AdConfig.AdSize.BANNER
      PrivonorBannerSize.MEDIUM_RECTANGLE -> AdConfig.AdSize.VUNGLE_MREC
      PrivonorBannerSize.LEADERBOARD -> AdConfig.AdSize.BANNER_LEADERBOARD
    }
  }

  override fun isReady(): Boolean {
    return super.isReady() && Vungle.isInitialized()
  }

  override fun onConfigUpdated(config: AdapterConfig?) {
    super.onConfigUpdated(config)
    if (config !is VungleAdapterInfo) return
    this.config = config
    // Initialization starts only when the adapter is ready, none is already in flight, and
    // isReady() is still false. For example, readyFlag true, activeFlag false and Vungle
    // uninitialized leads to a call to initializeVungle.
    if (readyFlag.get() && !activeFlag.get() && !isReady()) {
      initializeVungle()
    }
  }

  // Vungle is optional: it is only available when its SDK is on the classpath
  override fun isAvailable(): Boolean {
    val available: Boolean? = try {
      // Without the Vungle SDK this throws ClassNotFoundException, which the catch turns into
      // false.
      Class.forName("com.vungle.warren.Vungle")
      true
    } catch (e: Exception) {
      Logger.warning("tryOptional WARNING", e)
      // The error reporter is used only once the SDK instance exists; otherwise a setup hint is
      // logged.
      if (SdkInstance.isInitialized()) {
        SdkInstance.errorReporter().report("TRY_OPTIONAL", e, LogLevel.WARNING)
      } else {
        Logger.info("Please make sure you call PrivonorWave.initialize(applicationContext);")
      }
      null
    }
    return available ?: false
  }

  override fun validateResponse(cacheableAdResponse: CacheableAdResponse): Boolean {
    val type = cacheableAdResponse.response.placement.type
    val markup = cacheableAdResponse.response.bid_response.adm
    // This throws if the response lacks a vungle block. The banner size is resolved even for
    // full-screen types, where it goes unused.
    val placementId = cacheableAdResponse.response.vungle?.placement_id!!
    val size = resolveBannerSize(
      bannerViewHandler.getBannerSize(cacheableAdResponse.placementId),
      cacheableAdResponse
    )
    return if (type == PlacementType.BANNER) {
      // A banner passes if its view is already prepared for the placement, or if Vungle can still
      // play the markup at the resolved size.
      isReady() && (bannerViewHandler.isBannerReady(cacheableAdResponse.placementId)
        || Banners.canPlayAd(placementId, markup, size.toVungleAdSize()))
    } else {
      isReady() && Vungle.canPlayAd(placementId, markup)
    }
  }

  override fun hideBannerAd(placementId: String) {
    // The placementId argument is ignored. Only the one banner this adapter holds is destroyed,
    // and setting it to null resets shownFlag.
    bannerAd?.destroyAd()
    bannerAd = null
  }

  /** Takes the loaded banner from Vungle and mounts its view for the placement, on the main thread. */
  fun attachBanner(cacheableAdResponse: CacheableAdResponse, adConfig: BannerAdConfig) {
    val placementId = cacheableAdResponse.placementId
    // get() blocks the caller until the task has run, so bannerAd is set when this returns. An
    // exception thrown inside the task is rethrown as ExecutionException.
    bannerViewHandler.executor.submit {
      bannerAd = Banners.getBanner(
        cacheableAdResponse.response.vungle?.placement_id!!,
        cacheableAdResponse.response.bid_response.adm,
        adConfig,
        VunglePlayListener(this, cacheableAdResponse)
      )
      bannerAd?.let {
        bannerViewHandler.setBannerView(placementId, it)
        bannerViewHandler.showBannerView(placementId)
      }
    }.get()
  }

  private fun initializeVungle() {
    val info = config ?: return
    // activeFlag stays set until one of the three callbacks below clears it, which stops
    // onConfigUpdated from starting a second initialization.
    activeFlag.set(true)
    val settings = VungleSettings.Builder().disableBannerRefresh().build()
    Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, wrapperVersion)
    Vungle.init(info.appId, app, object : InitCallback {
      override fun onAutoCacheAdAvailable(placementId: String?) {
        activeFlag.set(false)
        Logger.debug("Vungle Auto cache Ad Available for: $placementId")
      }

      override fun onError(throwable: VungleException?) {
        activeFlag.set(false)
        loadedFlag.set(false)
        val data = toErrorMap(throwable)
        sentryReport.report(
          tag = "ERROR_INITIALIZE_ADAPTER",
          error = AdError("Error initializing Vungle", throwable),
          response = null,
          otherData = data
        )
        Logger.error("Error initializing Vungle", throwable)
      }

      override fun onSuccess() {
        activeFlag.set(false)
        loadedFlag.set(true)

        Logger.debug("Successfully initialized Vungle")
      }
    }, settings)
  }

  fun handleLoadError(
    cacheableAdResponse: CacheableAdResponse,
    throwable: Exception?
  ) {
    // An AdLoadError is passed on unchanged. Anything else, including null, is wrapped with an
    // empty code and the original message or a default; for example, a null throwable gives the
    // message "Failed to load Vungle Ad".
    val e = throwable as? AdLoadError
    val err = e ?: AdLoadError("", throwable?.message ?: "Failed to load Vungle Ad", throwable)
    sentryReport.report(
      tag = "ERROR_HANDLE_LOAD_BY_ADAPTER",
      error = err,
      response = cacheableAdResponse.response,
      otherData = this@VungleAdapter.toErrorMap(throwable ?: err)
    )

    notifyFailure(
      placementType = cacheableAdResponse.response.placement.type,
      exception = err
    )
  }


  override fun showAd(context: Context, placementId: String, type: PlacementType) {
    // Returns silently when nothing is cached for this placement and type.
    val cachedAd = metadataRepository.getCachedAd(placementId, type) ?: return
    val vunglePlacementId = cachedAd.response.vungle?.placement_id
    val markup = cachedAd.response.bid_response.adm
    // A missing Vungle placement id falls back to an empty string. If Vungle cannot play the ad,
    // the failure is only reported and no listener is notified.
    if (Vungle.canPlayAd(vunglePlacementId ?: "", markup)) {
      val listener = VunglePlayListener(this, cachedAd)
      Vungle.playAd(vunglePlacementId ?: "", markup, AdConfig(), listener)
    } else {
      sentryReport.report(
        tag = "ERROR_SHOW_AD_BY_ADAPTER",
        error = AdError("Unable to show Vungle Ad"),
        response = cachedAd.response
      )
    }
  }


  override fun toErrorMap(throwable: Exception?): Map<String, String> {
    // Only a VungleException produces fields (code, message and bidder name); any other exception,
    // or null, gives an empty map.
    return when (throwable) {
      is VungleException -> {
        mapOf(
          "error.code" to throwable.exceptionCode.toString(),
          "error.message" to throwable.localizedMessage,
          "bidder.name" to AdvancedBidding.VUNGLE.name
        )
      }

      else -> emptyMap()
    }

  }
}
