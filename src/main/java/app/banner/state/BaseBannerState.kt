/*
 * Holds banner state in plain fields and refills them from a SavedStateHandle in restoreState.
 * Only a positive saved close time replaces the -1 default. Missing notified flags and view state
 * keep their current values, but placementId becomes null when its key is missing. No code here
 * writes to the handle.
 */
package app.banner.state

import app.banner.common.AdFormat
import app.model.AdType
import app.model.UnknownAdType
import android.graphics.PointF
import androidx.lifecycle.SavedStateHandle
import io.privonor.wave.api.shared.placement.v1.PlacementType
import java.util.concurrent.atomic.AtomicLong

@Suppress("WeakerAccess")
internal open class BaseBannerState(protected val savedStateHandle: SavedStateHandle) : BannerState {

    override var placementId: String? = null

    override var duration: Long = 0L
    override val closeTime: AtomicLong = AtomicLong(-1)

    override var visible: Boolean = false

    var notifiedShown: Boolean = false
    var notifiedClosed: Boolean = false

    override var placementType: PlacementType = PlacementType.VIDEO_INTERSTITIAL
    override val format: AdFormat = AdFormat.MRAID
    override var viewState: AdType = UnknownAdType

    override val startPoint: PointF = PointF()
    override val endPoint: PointF = PointF()

    override fun restoreState() {
        // A saved value of zero or less, or a missing one, leaves the close time at -1.
        savedStateHandle.get<Long>("currentCloseTime")?.takeIf {
            it > 0
        }?.let {
            closeTime.set(it)
        }
        notifiedShown = savedStateHandle.get("notifiedShown") ?: notifiedShown
        notifiedClosed = savedStateHandle.get("notifiedClosed") ?: notifiedClosed
        viewState = savedStateHandle.get("currentViewState") ?: viewState
        // Unlike the fields above, this overwrites the current value with null when the key is
        // missing.
        placementId = savedStateHandle.get("placementId")
        // A missing key is looked up as fromValue(0), and a null result falls back to
        // VIDEO_INTERSTITIAL.
        placementType = savedStateHandle.get<Int>("placementType").let {
            PlacementType.fromValue(it ?: 0)
        } ?: PlacementType.VIDEO_INTERSTITIAL
    }
}
