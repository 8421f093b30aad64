/*
 * Shows a full-screen ad. It inflates the layout by hand into an AdBinding, builds an AdViewModel
 * from the launching intent's extras, and picks a VAST or MRAID presenter from the format the view
 * model resolves. The view model, the countdown controller and the presenter are lazy and depend
 * on each other, so binding has to be assigned before any of them is first read. LiveData streams
 * from the view model drive the screen: ad data shows the main view and starts the close
 * countdown, URL events launch intents, and close events record the dismissal and any reward
 * before finishing. Pause and resume both clear the shared processing flag, and resume also
 * restarts the countdown and the video position.
 */
package io.privonor.wave.ui.adview

import io.privonor.wave.R
import app.databinding.AdBinding
import app.cache.CacheableVastData
import app.core.SdkInstance
import app.error.AdError
import app.ui.view.contract.MraidStateHandler
import app.ui.view.contract.ViewTimer
import app.ad.mraid.handler.CountdownController
import app.ad.mraid.handler.InfoClickBinder
import app.vast.ui.handler.VastUiView
import app.ad.mraid.handler.MraidUiView
import app.banner.common.AdFormat
import io.privonor.wave.ui.common.AdViewModelFactory
import io.privonor.wave.ui.common.BaseAdActivity
import app.model.MraidAdType
import app.model.RewardAdType
import app.model.UnknownAdType
import app.model.VastAdType
import app.adview.mraid.bridge.MraidMethod
import app.mraid.engine.MraidEngine
import app.adview.vast.tracking.AdData
import app.adview.vast.tracking.TrackingEvent
import io.privonor.wave.util.intent.WaveAdManager
import app.log.Logger
import app.adview.state.AdViewModel
import app.adview.state.ViewAdLayoutAction
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.ui.vast.ui.VastPlayer
import io.privonor.wave.ui.vast.widget.CountDownView

class WaveAdViewActivity : BaseAdActivity() {
    /**
     * Assigned once in onCreate from views found by id. adHelper, presenter and the info click
     * binder all capture this instance, so it must be set before any of them is built.
     */
    internal lateinit var binding: AdBinding

    /**
     * Holds a property reference, not an engine. webViewHolder calls get() on every read, so it
     * returns whatever engine the SDK instance holds at that moment.
     */
    private val mraidEngineRef = SdkInstance.sdkInstance::mraidEngine

    /**
     * First read in onCreate's log line, after binding is set.
     */
    private val viewModel: AdViewModel by lazy {
        // Falls back to the UNKNOWN name when the extra is absent, and the check below treats that
        // name as invalid.
        val adType = (intent.getStringExtra("adViewType")
            ?: AdFormat.UNKNOWN.name)
        val placementId = intent.getStringExtra("Privonor_Ad_Placement_Id")
        // Defaults to the video interstitial value when the extra is missing.
        val placementType = intent.getIntExtra(
            "Privonor_Ad_Placement_Type",
            PlacementType.VIDEO_INTERSTITIAL.value
        )

        // A missing or unknown ad type is reported and the activity finishes with empty view model arguments
        val bundle = if (AdFormat.values().none { it.name == adType && it != AdFormat.UNKNOWN }) {
            SdkInstance.sdkInstance.errorReporter.report(
                "MISSING_AD_TYPE",
                AdError("adViewType is not set: $adType")
            )
            // finish() only schedules the end of the activity. The lazy block still returns a view
            // model built from an empty bundle, and the code after it keeps running.
            finish()
            Bundle()
        } else {
            Bundle().apply {
                putString("adViewType", adType)
                putString("placementId", placementId)
                putInt("placementType", placementType)
            }
        }
        // The provider is scoped to this activity, so every read after the first returns the same
        // AdViewModel, built by the factory with this bundle as its arguments.
        ViewModelProvider(
            this,
            AdViewModelFactory(
                this,
                bundle
            )
        ).get(AdViewModel::class.java)
    }

    private val adHelper: ViewTimer by lazy {
        // Lazy so that it is built only after binding exists. The presenter, the info click binder
        // and the close countdown methods all share this one instance.
        CountdownController(binding, viewModel)
    }

    private val webViewHolder: MraidEngine
        get() {
            return mraidEngineRef.get()
        }

    private val presenter: MraidStateHandler by lazy {
        // Chosen once, on first read. Only VAST gets VastUiView; every other format, UNKNOWN
        // included, gets MraidUiView.
        when (viewModel.stateHandler.format) {
            AdFormat.VAST -> VastUiView(
                viewModel,
                binding,
                webViewHolder,
                adHelper
            )

            else -> MraidUiView(
                viewModel,
                binding,
                webViewHolder,
                adHelper
            )
        }
    }
    private fun onAdDataReceived(response:RequestAdResponse?) {
        Logger.log("WaveAdViewActivity#observeViewModelLiveData: adData is received")
        // The creative-view event is recorded for every emission, even a null one. Only a non-null
        // response shows the main view and starts the countdown.
        viewModel.bindAdState(TrackingEvent("CREATIVEVIEW"))
        response?.also {
            presenter.showMainView()
            startCloseCountdown()
        }
    }

    private fun onVastReady(url: String?) {
        resumeVast()
    }

    private fun onPlaybackStarted(option: String?) {
        presenter.onEnterMainView()
    }

    private fun onRewardFinished(event: CacheableVastData?) {
        presenter.onStateChanged(RewardAdType)
    }

    private fun onDismissed(adData: AdData?) {
        presenter.onStateChanged(VastAdType)
    }

    private fun onUrlClick(mraidUrl: String?) {
        // A null or empty URL returns at once, with no video resume and no report.
        if (mraidUrl.isNullOrEmpty()) return
        try {
           val launched= WaveAdManager.resolveIntent(
                context = this@WaveAdViewActivity,
                url = mraidUrl
            )
            // When no intent resolves the URL, video resumes first and the failure is then
            // reported. The catch below sends the same report in the opposite order, report then
            // resume.
            if (launched.not()) {
                resumeVast()
                viewModel.report(
                    tag = "UNABLE_TO_LAUNCH_URL",
                    error = AdError("unable to resolve intent"),
                    response = viewModel.cachedResponse?.response,
                    otherData = mapOf(
                        "privonor.url" to mraidUrl
                    )
                )
            }
        } catch (e: Exception) {
            viewModel.report(
                tag = "UNABLE_TO_LAUNCH_URL",
                error = e,
                response = viewModel.cachedResponse?.response,
                otherData = mapOf(
                    "privonor.url" to mraidUrl
                )
            )
            resumeVast()
        }
    }

    private fun setCloseListener() {
        binding.close.setOnClickListener(::onCloseClicked)
    }

    private fun resumeVast() {
        // The flag is cleared first, so it is reset even when no video is resumed.
        viewModel.processing.set(false)
        val viewState = viewModel.stateHandler.viewState
        // The player seeks only when the state is an MRAID type whose format is VAST, and it
        // resumes at the duration stored in the state handler.
        if (viewState is MraidAdType && viewState.format == AdFormat.VAST) {
            binding.videoPlayer.resumeAt(viewModel.stateHandler.duration)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent. The root is cast to FrameLayout when the binding is built, so
        // the layout root has to be a FrameLayout.
        val view = layoutInflater.inflate(R.layout.activity_wave_ad_view, null, false)

        // Each lookup fails at once with the resource name of the missing id, instead of returning
        // null.
        fun <T : View> bindView(id: Int): T = view.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val adContainer = bindView<FrameLayout>(R.id.ad_container)
        val adImageHolder = bindView<ImageView>(R.id.ad_image_holder)
        val bottomContainer = bindView<LinearLayout>(R.id.bottom_container)
        val close = bindView<ImageView>(R.id.close)
        val countdownClose = bindView<CountDownView>(R.id.countdown_close)
        val info = bindView<ImageView>(R.id.info)
        val infoContainer = bindView<FrameLayout>(R.id.info_container)
        val infoLayout = bindView<FrameLayout>(R.id.info_layout)
        val installPrompt = bindView<WebView>(R.id.install_prompt)
        val logo = bindView<ImageView>(R.id.logo)
        val mainContainer = bindView<LinearLayout>(R.id.main_container)
        val mute = bindView<ImageView>(R.id.mute)
        val progress = bindView<ProgressBar>(R.id.progress)
        val skipVideo = bindView<ImageView>(R.id.skip_video)
        val videoPlayer = bindView<VastPlayer>(R.id.video_player)
        binding = AdBinding(
            view as FrameLayout,
            adContainer,
            adImageHolder,
            bottomContainer,
            close,
            countdownClose,
            info,
            infoContainer,
            infoLayout,
            installPrompt,
            logo,
            mainContainer,
            mute,
            progress,
            skipVideo,
            videoPlayer
        )
        setContentView(binding.root)
        layoutViews(
            root = binding.root,
            infoContainer = binding.infoContainer
        )
        Logger.log("AdViewModel#invoke: current set adViewType: ${viewModel.stateHandler.format}")


        // Gets the same engine and timer instances that the presenter uses.
        infoClickBinder = InfoClickBinder(
            binding = binding,
            viewModel = viewModel,
            mraidEngine = webViewHolder,
            viewTimer = adHelper,
            executor = SdkInstance.sdkInstance.executor
        )
        // This is the presenter's first read, so it is built here from the format already resolved
        // by the log line above.
        presenter.prepareMainView()

        // Observers are attached only after the presenter exists, because their handlers call into
        // it.
        observeViewModel()
        setupBaseLayout()
        actionHandler.execute(ViewAdLayoutAction(this@WaveAdViewActivity))
        presenter.onEnterMainView()

        setCloseListener()
    }

    override fun onDestroy() {
        // Destroys the engine that the SDK instance currently holds, before the base class tears
        // down.
        webViewHolder.destroy()
        super.onDestroy()
    }

    // Back navigation is disabled while the ad is shown
    override fun onBackPressed() {
    }


    override fun onPause() {
        // Clears the processing flag so that no in-flight state carries over while the activity is
        // paused.
        viewModel.processing.set(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        viewModel.processing.set(false)

        // A positive close time restarts the ticking countdown. Zero or less leaves it stopped.
        if (viewModel.stateHandler.closeTime.get() > 0) {
            startCloseCountdown()
        }

        val viewState = viewModel.stateHandler.viewState
        // Same check and seek as resumeVast, but done inline after the countdown restart.
        if (viewState is MraidAdType && viewState.format == AdFormat.VAST) {
            binding.videoPlayer.resumeAt(viewModel.stateHandler.duration)
        }
    }

    private fun startCloseCountdown() {
        adHelper.startTicking {
            // The tick may fire off the main thread; runOnUiThread runs it at once on
            // the main thread or posts it otherwise.
            runOnUiThread { updateCloseCountdown() }
        }
    }


    private fun updateCloseCountdown() {
        // Reads the close time when dispatched, not when startCloseCountdown armed the callback.
        adHelper.updateCountdown(elapsedMs = viewModel.stateHandler.closeTime.get())
    }

    private fun onCloseRequested(method: MraidMethod?) {
        when (method) {
            MraidMethod.CLOSE -> {
                // If no ad is held, nothing is recorded, but the activity still finishes below.
                val adResponse = viewModel.adRef.get()?.response
                if (adResponse != null) {
                    viewModel.onAdDismissed(adResponse)
                    // The reward is granted only while the state handler's visible flag is true.
                    // The amount is null when the placement has no reward.
                    if (viewModel.stateHandler.visible) {
                        val amount = adResponse.placement.reward?.amount
                        viewModel.onRewarded(amount)
                        viewModel.bindAdState(TrackingEvent("REWARD_DELIVERED"))
                    }
                    // The cached ad is cleared by its placement id, placement type and request id.
                    viewModel.metadataRepository.clearCachedAd(
                        adResponse.placement.id,
                        adResponse.placement.type,
                        adResponse.request_id
                    )
                }
                // Finishes whether or not a response was held. Any method other than CLOSE,
                // including null, is ignored.
                finish()
            }

            else -> {}
        }
    }

    private fun onCloseClicked(view: View) {
        // The CLOSE tracking event is sent before any state change. Its click extras come from the
        // click location of the current view state, and it carries an empty URL list.
        viewModel.bindAdState(
            TrackingEvent(
                event = "CLOSE",
                clickExtras = viewModel.buildClickExtras(viewModel.getClickLocation(viewModel.stateHandler.viewState)),
                url = emptyList()
            )
        )

        // MRAID and VAST states move the presenter to the state that mapNextState returns and
        // restart the countdown. Reward and unknown states hand the close to the view model.
        when (viewModel.stateHandler.viewState) {
            is MraidAdType,
            is VastAdType -> {
                presenter.setState(
                    presenter.mapNextState(viewModel.stateHandler.viewState
                        )
                    )
                startCloseCountdown()
            }

            is RewardAdType,
            is UnknownAdType -> {
                viewModel.onCloseClicked()
            }

            else -> {}
        }
    }

    override fun setInfoPadding(padding: Int) {
        // Only the end padding changes. The same value is then applied as the end margin of the
        // close-area controls.
        binding.infoContainer.setPaddingRelative(
            binding.infoContainer.paddingStart,
            binding.infoContainer.paddingTop,
            padding,
            binding.infoContainer.paddingBottom
        )

        setEndControlsMargin(padding)
    }

    override fun setControlsPadding(padding: Int) {
        // The close, skip and countdown controls all get the same padding, so they stay aligned.
        setPadding(
            view = binding.close,
            padding = padding
        )

        setPadding(
            view = binding.skipVideo,
            padding = padding
        )

        setPadding(
            view = binding.countdownClose,
            padding = padding
        )
    }

    override fun setEndControlsMargin(margin: Int) {
        setMargin(
            view = binding.close,
            margin = margin
        )

        setMargin(
            view = binding.skipVideo,
            margin = margin
        )

        setMargin(
            view = binding.countdownClose,
            margin = margin
        )
    }

    override fun setStartPadding(padding: Int) {
        // Only the start padding changes; the other three sides keep their current values.
        binding.infoContainer.setPaddingRelative(
            padding,
            binding.infoContainer.paddingTop,
            binding.infoContainer.paddingEnd,
            binding.infoContainer.paddingBottom
        )
    }

    private fun observeViewModel() {
        // Each stream is tied to one handler. errorEventLive resumes video, s2sEventLive re-enters
        // the main view, adResponseLiveData moves the presenter to the reward state and
        // vastAdLiveData moves it to the VAST state.
        viewModel.adResponseStateLive.observe(this) {
            onAdDataReceived(it)
        }
        viewModel.adResponseLiveData.observe(this, ::onRewardFinished)
        viewModel.vastAdLiveData.observe(this, ::onDismissed)
        viewModel.errorEventLive.observe(this, ::onVastReady)
        viewModel.urlEventLive.observe(this, ::onUrlClick)
        viewModel.s2sEventLive.observe(this, ::onPlaybackStarted)
        viewModel.closeEventLive.observe(this, ::onCloseRequested)
    }
}
