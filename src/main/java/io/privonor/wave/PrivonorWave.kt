package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import app.core.SdkInstance
import io.privonor.wave.sdk.PrivonorAdShowListener

/**
 * The SDK's start. The ad server's address is the setting SERVER_URL_KEY of the host app's
 * manifest (a <meta-data> of its application).
 */
object PrivonorWave {
    const val SERVER_URL_KEY = "io.privonor.wave.SERVER_URL"

    @JvmStatic
    fun initialize(context: Context) {
        val app = context.applicationContext
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val serverUrl = requireNotNull(metaData?.getString(SERVER_URL_KEY)) { "$SERVER_URL_KEY is not set" }
        SdkInstance.create(app, serverUrl)
    }

    /**
     * Loads an interstitial ad for the placement, or a rewarded one for a rewarded listener.
     */
    @JvmStatic
    fun loadAd(placementId: String, listener: PrivonorAdShowListener) =
        SdkInstance.sdkInstance.fullScreenAdHandler.loadAd(placementId, listener)

    /** Shows the full-screen ad loaded for the placement. */
    @JvmStatic
    fun showAd(activity: Activity, placementId: String) =
        SdkInstance.sdkInstance.fullScreenAdHandler.showAd(activity, placementId)
}
