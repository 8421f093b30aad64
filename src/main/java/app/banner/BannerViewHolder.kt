/*
 * Holds one placement's banner state: container, weakly held host activity, current view, stored
 * visibility, config, request id, refresh flags and timer.
 */
package app.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import io.privonor.wave.sdk.PrivonorBannerConfig
import java.lang.ref.WeakReference

/**
 * Visibility starts as GONE and the activity reference as empty; as a data class, equality
 * compares every field.
 */
internal data class BannerViewHolder(
    val placementId: String,
    var bannerContainer: FrameLayout,
    var bannerHostActivity: WeakReference<Activity?> = WeakReference(null),
    var bannerView: View? = null,
    var bannerVisibilityState: Int = View.GONE,
    var bannerRequestId: String? = null,
    var config: PrivonorBannerConfig = PrivonorBannerConfig(),
    var refreshStoppedByPub: Boolean = false,
    var lastPaused: Long = 0L,
    var bannerRefreshTimer: BannerRefreshTimer? = null
)
