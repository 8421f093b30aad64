/*
 * Reports clicks and views to the server-to-server wrapper gRPC service, attaching tracking
 * parameters that MetadataRepository derives from the ad response. sendClick blocks and lets
 * IOException reach the caller. sendView is asynchronous and deduplicates by auction id through
 * the shared UniqueIdSet. It reports failures instead of throwing them.
 */
package app.ads

import com.squareup.wire.GrpcCall
import app.core.SdkInstance
import app.error.AdError
import app.sentry.SentryReporter
import app.reporting.level.LogLevel
import app.log.Logger
import app.util.UniqueIdSet
import ads.adapter.base.AdAdapter
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse
import io.privonor.wave.api.s2s_wrapper.service.v1.S2SWrapperServiceClient
import io.privonor.wave.api.s2s_wrapper.service.v1.ViewRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

class ClickViewReporter constructor(
        private val clickServiceClient: S2SWrapperServiceClient,
        private val metadataRepository: MetadataRepository,
        private val sentryReport: SentryReporter,
        private val uniqueAd: UniqueIdSet<String>,
) {

    /**
     * Blocks the calling thread until the service answers. Transport failures surface to the
     * caller as IOException and are not reported here.
     */
    @Throws(IOException::class)
    fun sendClick(clickUrl: String, adResponse: RequestAdResponse): ClickResponse {
        return clickServiceClient.Click().executeBlocking(
            ClickRequest(
                clickUrl,
                metadataRepository.trackingParameters(adResponse)
            )
        )
    }

    /**
     * The lock makes the check-and-add on uniqueAd and the cleanup atomic across concurrent
     * sendView calls on this instance. The enqueued callback runs later, outside the lock.
     */
    @Synchronized
    fun sendView(viewUrl: String, adResponse: RequestAdResponse) {
        try {
            val id = adResponse.bid_response.id
            // A view is sent only once per auction
            if (!uniqueAd.add(id)) {
                AdAdapter.AdBidderMapper.reportError(sentryReport,"FAIL_S2S_VIEW", AdError("duplicate auction ids") , adResponse)
                return
            }
            val viewRequest = ViewRequest(
                viewUrl,
                metadataRepository.trackingParameters(adResponse)
            )

            // Runs only after the new id has been added. What it prunes is decided by UniqueIdSet.
            uniqueAd.cleanup()

            // enqueue returns at once. The outcome is only logged or reported from the callback,
            // so the caller never learns it.
            clickServiceClient.View()
              .enqueue(viewRequest, object : GrpcCall.Callback<ViewRequest, Unit> {
                override fun onSuccess(call: GrpcCall<ViewRequest, Unit>, response: Unit) {
                    Logger.info("onSuccess: view is triggered successfully")
                }
                override fun onFailure(call: GrpcCall<ViewRequest, Unit>, exception: IOException) {
                    Logger.error("onFailure: failed to trigger view", exception)
                    AdAdapter.AdBidderMapper.reportError(sentryReport,"FAIL_S2S_VIEW", exception , adResponse)
                }
            })
        } catch (
            @Suppress("TooGenericExceptionCaught")
            ex: Exception
        ) {
            // Any exception thrown before the enqueue is logged and reported as TRY_OPTIONAL if
            // the SDK is initialized. Otherwise only an initialization hint is logged. Nothing is
            // rethrown.
            Logger.warning("tryOptional WARNING", ex)
            if (SdkInstance.isInitialized()) {
                SdkInstance.errorReporter().report("TRY_OPTIONAL", ex, LogLevel.WARNING)
            } else {
                Logger.log("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
    }

}
