package app.common

import android.app.Activity

/**
 * What a part of the SDK does when one of the host app's activities changes state.
 */
interface ActivityCallbacks {
    fun onActivityCreated(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onActivityStopped(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
}
