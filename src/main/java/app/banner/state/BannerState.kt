/*
 * Describes the state a banner screen keeps: format, placement, visibility, close time, duration,
 * view state and two points, with restoreState reloading it.
 */
package app.banner.state

import app.banner.common.AdFormat
import app.model.AdType
import android.graphics.PointF
import io.privonor.wave.api.shared.placement.v1.PlacementType
import java.util.concurrent.atomic.AtomicLong

internal interface BannerState {
    fun restoreState()

    val format: AdFormat
    val placementType: PlacementType

    val closeTime: AtomicLong
    var duration: Long

    var visible: Boolean

    val placementId: String?
    var viewState: AdType

    val startPoint: PointF
    val endPoint: PointF
}
