/*
 * Builds the SDK's whole object graph in one constructor, in declaration order, and every object
 * takes only ones declared above it. It starts with the shared executor, error reporter and
 * metadata repository, and one OkHttp client serving both raw tracker calls and the gRPC service
 * clients. Then come the repositories, the banner engine, the network adapters and the banner and
 * full-screen handlers. The companion keeps one volatile instance: create builds it, and
 * sdkInstance throws until it exists.
 */
package app.core

import android.app.Application
import android.content.Context
import android.os.Bundle
import ads.pangle.adapter.PangleAdapter
import app.adapter.vungle.VungleAdapter
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import app.adapter.AdapterFactory
import app.adapter.PrivonorAdapter
import app.ads.AdListenerDispatcher
import app.ads.AdRepository
import app.ads.BillingRepository
import app.ads.ClickViewReporter
import app.ads.EventTrackingRepository
import app.ads.MetadataRepository
import app.ads.VastRepository
import app.adview.FullScreenAdHandler
import app.banner.BannerAdHandler
import app.banner.BannerViewHandler
import app.banner.engine.BannerEngine
import app.banner.engine.BannerTrackingAction
import app.common.ActivityHandler
import app.executor.TaskExecutor
import app.http.HttpClientHolder
import app.media.vast.parser.MediaPicker
import app.mraid.engine.MraidEngine
import app.sentry.ErrorReporter
import app.sentry.SentryReporter
import app.util.UniqueAdStore
import app.util.UniqueIdSet
import com.squareup.wire.GrpcClient
import io.privonor.wave.api.event_tracker.service.v1.EventTrackerServiceClient
import io.privonor.wave.api.s2s_wrapper.service.v1.S2SWrapperServiceClient
import io.privonor.wave.api.ssp.service.v1.SspServiceClient
import okhttp3.OkHttpClient
import okhttp3.Protocol
import optin.privacy.ui.OptInPrivacyView
import optin.privacy.ui.PrivacyManager

/**
 * The SDK's classes, created once per application by PrivonorWave.initialize and joined here.
 */
class SdkInstance internal constructor(context: Context, serverUrl: String, settings: Bundle) {
    /**
     * Only the application context is kept, and create compares this exact object to decide
     * whether to reuse the instance.
     */
    val context: Context = context.applicationContext
    val executor = TaskExecutor.instance()
    val errorReporter: SentryReporter = ErrorReporter()
    val metadataRepository = MetadataRepository()
    private val httpClient = OkHttpClient()
    /**
     * H2_PRIOR_KNOWLEDGE makes the gRPC client speak cleartext HTTP/2 with no upgrade round trip;
     * newBuilder shares httpClient's connection pool and dispatcher.
     */
    private val grpcClient = GrpcClient.Builder()
        .client(httpClient.newBuilder().protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE)).build())
        .baseUrl(serverUrl)
        .build()
    val eventTrackingRepository = EventTrackingRepository(
        grpcClient.create(EventTrackerServiceClient::class),
        HttpClientHolder(httpClient),
        executor,
        metadataRepository,
        UniqueAdStore(this.context),
    )
    val clickViewReporter = ClickViewReporter(
        grpcClient.create(S2SWrapperServiceClient::class),
        metadataRepository,
        errorReporter,
        UniqueIdSet(),
    )
    internal val dispatcher = AdListenerDispatcher(executor)
    internal val billingRepository = BillingRepository(eventTrackingRepository)
    /**
     * The cast requires the application context to be an Application; ActivityHandler registers
     * for lifecycle events as soon as it is built.
     */
    private val activityHandler = ActivityHandler(this.context as Application)
    /**
     * This one BannerViewHandler is shared by the banner engine, the Pangle, Vungle and Privonor
     * adapters and BannerAdHandler.
     */
    internal val bannerViewHandler = BannerViewHandler(executor)
    internal val bannerEngine = BannerEngine(
        this.context,
        executor,
        bannerViewHandler,
        errorReporter,
        BannerTrackingAction(clickViewReporter, billingRepository, eventTrackingRepository, dispatcher, metadataRepository),
    )
    internal val pangleAdapter = PangleAdapter(
        this.context, metadataRepository, billingRepository, dispatcher, eventTrackingRepository, errorReporter, executor,
        bannerViewHandler,
    )
    internal val vungleAdapter = VungleAdapter(
        this.context as Application, metadataRepository, billingRepository, dispatcher, eventTrackingRepository,
        errorReporter, bannerViewHandler,
    )
    /**
     * The factory gets a Privonor adapter with its own VastRepository and MediaPicker, plus the
     * same Pangle and Vungle objects that init configures below.
     */
    private val adapterFactory = AdapterFactory(
        PrivonorAdapter(
            this.context, metadataRepository, executor, bannerEngine, bannerViewHandler,
            VastRepository(MediaPicker()), errorReporter,
        ),
        pangleAdapter,
        vungleAdapter,
    )
    val mraidEngine = MraidEngine()
    val privacyManager = PrivacyManager(OptInPrivacyView(executor, errorReporter))
    private val adRepository = AdRepository(grpcClient.create(SspServiceClient::class))
    val bannerAdHandler = BannerAdHandler(
        adRepository,
        metadataRepository,
        dispatcher,
        adapterFactory,
        errorReporter,
        executor,
        bannerViewHandler,
        eventTrackingRepository,
        privacyManager,
        activityHandler,
    )
    /**
     * Full-screen ads share the ad repository, dispatcher and adapter factory with banners.
     */
    internal val fullScreenAdHandler = FullScreenAdHandler(adRepository, metadataRepository, dispatcher, adapterFactory, executor)

    /**
     * Runs after every property initializer above, so both adapters exist here; a missing key
     * makes getString return null and leaves that adapter unconfigured.
     */
    init {
        // The networks' app ids are settings of the host app, like the server's address.
        settings.getString(PANGLE_APP_ID_KEY)?.let { pangleAdapter.onConfigUpdated(PangleAdapterInfo(it)) }
        settings.getString(VUNGLE_APP_ID_KEY)?.let { vungleAdapter.onConfigUpdated(VungleAdapterInfo(it)) }
    }

    companion object {
        const val PANGLE_APP_ID_KEY = "io.privonor.wave.PANGLE_APP_ID"
        const val VUNGLE_APP_ID_KEY = "io.privonor.wave.VUNGLE_APP_ID"

        /**
         * Volatile, so a thread reading sdkInstance sees an instance that create published on
         * another thread.
         */
        @Volatile
        private var instance: SdkInstance? = null

        /**
         * Throws IllegalStateException with this message until create has run.
         */
        val sdkInstance: SdkInstance
            get() = checkNotNull(instance) { "Please make sure you call PrivonorWave.initialize(applicationContext);" }

        fun isInitialized(): Boolean = instance != null

        /**
         * Goes through sdkInstance, so it also throws before create.
         */
        fun errorReporter(): SentryReporter = sdkInstance.errorReporter

        /**
         * Creates the instance for this application; a second call for the same one keeps it.
         */
        @Synchronized
        internal fun create(context: Context, serverUrl: String, settings: Bundle): SdkInstance =
            instance?.takeIf { it.context === context.applicationContext }
                ?: SdkInstance(context, serverUrl, settings).also { instance = it }
    }
}
