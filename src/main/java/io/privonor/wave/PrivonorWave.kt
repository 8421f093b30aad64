package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import app.core.SdkInstance
import io.privonor.wave.sdk.PrivonorAdShowListener

/**
 * The SDK's start. Its settings are <meta-data> of the host app's application: the ad server's
 * address (SERVER_URL_KEY) and the Pangle and Vungle app ids (SdkInstance's keys), if any.
 */
object PrivonorWave {
    const val SERVER_URL_KEY = "io.privonor.wave.SERVER_URL"

    @JvmStatic
    fun initialize(context: Context) {
        val app = context.applicationContext
        val settings = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
        val serverUrl = requireNotNull(settings.getString(SERVER_URL_KEY)) { "$SERVER_URL_KEY is not set" }
        SdkInstance.create(app, serverUrl, settings)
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
