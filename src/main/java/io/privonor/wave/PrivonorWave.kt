package io.privonor.wave

import android.content.Context
import android.content.pm.PackageManager
import app.core.SdkInstance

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
}
