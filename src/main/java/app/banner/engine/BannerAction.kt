/*
 * Declares the banner hooks for recording an ad's start and for resolving a click URL, which may
 * throw IOException.
 */
package app.banner.engine

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.io.IOException

interface BannerAction {
    fun trackStart(url: String, adResponse: RequestAdResponse)

    @Throws(IOException::class)
    fun resolveClickUrl(url: String, adResponse: RequestAdResponse): String
}
