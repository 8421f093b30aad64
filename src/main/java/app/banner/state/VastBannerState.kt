/*
 * Extends the base state for VAST banners: restoreState also reloads a saved duration, and format
 * reports the mutable vastFormat, which starts as VAST.
 */
package app.banner.state

import app.banner.common.AdFormat
import androidx.lifecycle.SavedStateHandle

internal class VastBannerState(savedStateHandle: SavedStateHandle) :
    BaseBannerState(savedStateHandle) {
    override fun restoreState() {
        super.restoreState()
        savedStateHandle.get<Long>("currentDuration")?.let {
            duration = it
        }
    }

    var vastFormat = AdFormat.VAST
    override val format: AdFormat
        get() = vastFormat
}
