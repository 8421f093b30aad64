/*
 * Keeps one holder per placement id in a concurrent map and places each holder's banner view in a
 * container on an activity. showBanner or setBannerView creates the holder, building and adding a
 * container when none is given. showBannerView moves the view into that container, sizes it and
 * positions it. removeBannerView resets the holder or drops it. Map writes and visibility changes
 * run on the task executor, and the caller blocks on get() until they finish. Visibility is kept
 * as bannerVisibilityState and only reaches the views through applyVisibility.
 */
package app.banner

import ads.adapter.base.AdAdapter.AdBidderMapper
import app.executor.TaskExecutor
import app.core.SdkInstance
import app.error.AdError
import app.log.Logger
import app.reporting.level.LogLevel
import app.ui.dpToPx
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.ui.PrivonorBannerLayout
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class BannerViewHandler(val executor: TaskExecutor) {

    /**
     * Keyed by placement id, so each placement has at most one holder; the map is built on first
     * access.
     */
    val bannerViewMap: ConcurrentHashMap<String, BannerViewHolder> by lazy { ConcurrentHashMap() }

    fun getBannerViewHolder(placementId: String): BannerViewHolder? = bannerViewMap[placementId]

    @Throws(AdError::class)
    fun showBannerView(placementId: String) {
        Logger.debug("BannerViewHandler#handleAdapterBannerView: handling banner for: $placementId")
        val holder = bannerViewMap[placementId]
        // Returns quietly when there is no holder or no view yet, for example after showBanner but
        // before setBannerView.
        if (holder?.bannerView == null) {
            Logger.info("The banner view is not attached/set")
            return
        }

        holder.apply {
            // Clearing first keeps a repeated show from stacking two views in the container.
            bannerContainer.removeAllViews()

            // A view still inside another parent is detached first, since Android refuses to add a
            // child that already has a parent.
            bannerView?.let { bannerView ->
                bannerView.parent.let { if (it is ViewGroup) it.removeView(bannerView) }

                // populate the banner view; addView without params would give it the container's
                // defaults, so a view without params gets the configured size in dp here
                bannerContainer.addView(
                    bannerView,
                    bannerView.layoutParams ?: FrameLayout.LayoutParams(
                        dpToPx(config.bannerSize.width),
                        dpToPx(config.bannerSize.height)
                    )
                )
            }
        }

        // Pushes the stored state, which starts as GONE in a new holder and becomes VISIBLE
        // through resumeBanner.
        applyVisibility(placementId)

        bannerViewMap[placementId]?.apply {
            try {
                bannerView?.let { bannerView ->
                    val params =
                        bannerView.layoutParams
                            ?: FrameLayout.LayoutParams(
                                dpToPx(config.bannerSize.width),
                                dpToPx(config.bannerSize.height)
                            )

                    (params as? FrameLayout.LayoutParams)?.apply {
                        // Gravity is set only on FrameLayout params; other param types are
                        // reassigned unchanged.
                        gravity = AdBidderMapper.toGravity(config.bannerPosition)
                    }

                    // Reassigning the params makes the view lay out again with the new gravity.
                    bannerView.layoutParams = params
                }
            } catch (e: Exception) {
                // The error is logged and, once the SDK is initialized, reported as a warning; it
                // is never rethrown, so the show still completes.
                Logger.warning("tryOptional WARNING", e)
                if (SdkInstance.isInitialized()) {
                    SdkInstance.errorReporter().report("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.error("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
            }
        }
    }

    /**
     * False once the host activity is collected or the reference is cleared by removeBannerView.
     */
    fun isActivityAttached(placementId: String): Boolean =
        bannerViewMap[placementId]?.bannerHostActivity?.get() != null

    fun isRefreshStoppedByPub(placementId: String) = bannerViewMap[placementId]?.refreshStoppedByPub ?: false

    fun isBannerReady(placementId: String) =
        bannerViewMap[placementId]?.bannerView != null && isActivityAttached(placementId)

    /**
     * Reads the stored state, not the view's current visibility.
     */
    fun isBannerVisible(placementId: String) =
        bannerViewMap[placementId]?.bannerView != null && bannerViewMap[placementId]?.bannerVisibilityState == View.VISIBLE

    fun removeBannerView(placementId: String) {
        // Unknown placements return at once without touching the executor.
        if (!bannerViewMap.containsKey(placementId)) return

        executor.submit {
            bannerViewMap[placementId]?.apply {
                bannerContainer.removeAllViews()
            }
            bannerViewMap[placementId]?.bannerView = null
            bannerViewMap[placementId]?.bannerVisibilityState = View.GONE
            bannerViewMap[placementId]?.refreshStoppedByPub = false
            // Only the reference is cleared; the holder keeps its WeakReference object.
            bannerViewMap[placementId]?.bannerHostActivity?.clear()

            // A holder with an PrivonorBannerLayout container stays, reset, for reuse. Other holders
            // are removed, their container taken off the activity, so the next show builds a new
            // container.
            if (bannerViewMap[placementId]?.bannerContainer !is PrivonorBannerLayout) {
                // remove returns the dropped holder, whose container is then detached from
                // whatever parent holds it.
                bannerViewMap.remove(placementId)?.bannerContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
            }
        }.get()
    }

    fun applyVisibility(placementId: String) {
        // An unknown placement makes the task a no-op, though the caller still waits for it.
        executor.submit {
            try {
                bannerViewMap[placementId]?.apply {
                    bannerView?.visibility = bannerVisibilityState
                    bannerContainer.visibility = bannerVisibilityState
                }
            } catch (e: Exception) {
                Logger.warning("tryOptional WARNING", e)
                if (SdkInstance.isInitialized()) {
                    SdkInstance.errorReporter().report("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.error("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
            }
        }.get()
    }

    fun showBanner(
        activity: Activity?,
        placementId: String,
        config: PrivonorBannerConfig,
        container: FrameLayout? = null
    ) {
        // Only a new placement gets a holder; with no container and a null activity,
        // createBannerContainer throws inside the submitted task.
        if (bannerViewMap.containsKey(placementId).not()) {
            executor.submit {
                bannerViewMap[placementId] = BannerViewHolder(
                    placementId,
                    container ?: createBannerContainer(activity),
                    WeakReference(activity), config = config,
                )
            }.get()
        }
        // For new and existing holders alike, the latest config and activity replace the stored
        // ones; a null container keeps the stored container.
        bannerViewMap[placementId]?.apply {
            this.config = config
            this.bannerHostActivity = WeakReference(activity)
            container?.let { bannerContainer = it }
        }
    }

    fun getBannerSize(placementId: String) = bannerViewMap[placementId]?.config?.bannerSize

    fun getBannersForActivity(activity: Activity): List<BannerViewHolder> {
        // A cleared reference returns null and so never matches.
        return bannerViewMap.values.filter { it.bannerHostActivity.get() == activity }
    }

    fun createBannerContainer(activity: Activity?): FrameLayout {
        // Throws AdError with code MISSING_BANNER_ACTIVITY rather than building a container
        // without a context.
        if (activity == null) {
            throw AdError(
                "Trying to create Banner view container and activity is null",
                errorCode = "MISSING_BANNER_ACTIVITY"
            )
        }

        val bannerContainer = FrameLayout(activity)
        bannerContainer.setBackgroundColor(Color.TRANSPARENT)
        bannerContainer.visibility = View.VISIBLE
        // add to other content views
        addContainerToActivity(activity, bannerContainer)
        return bannerContainer
    }

    /**
     * PrivonorBannerLayout containers are never added. Others are layered over the activity's
     * content, filling it in both directions.
     */
    fun addContainerToActivity(activity: Activity, container: FrameLayout) {
        if (container is PrivonorBannerLayout) {
            return
        }
        activity.addContentView(
            container,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * Synchronized on the handler, so concurrent resumes set and apply the state one at a time.
     */
    @Synchronized
    fun resumeBanner(placementId: String) {
        bannerViewMap[placementId]?.let {
            it.bannerVisibilityState = View.VISIBLE
            applyVisibility(placementId)
        }
    }

    fun setBannerView(placementId: String, bannerView: View) {
        // A new placement takes its activity from the view's context, and createBannerContainer
        // throws if none is found; an existing holder just gets the view, which appears only after
        // showBannerView.
        if (bannerViewMap.containsKey(placementId).not()) {
            executor.submit {
                val activity = AdBidderMapper.getActivity(bannerView.context)
                // the container is already added to the activity on creation
                val containerLayout = createBannerContainer(activity)
                bannerViewMap[placementId] = BannerViewHolder(
                    placementId, containerLayout,
                    WeakReference(activity), bannerView,
                )
            }.get()
        } else {
            bannerViewMap[placementId]?.bannerView = bannerView
        }
    }
}
