/*
 * Passes the host application's activity lifecycle on to every ActivityCallbacks given to
 * register. The constructor subscribes to the Application at once, so each later event reaches the
 * callbacks listed at that moment. Saved-state events are dropped, and created events are passed
 * on without their Bundle.
 */
package app.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registered with the Application, it hands the activities' lifecycle to the SDK's parts.
 */
class ActivityHandler(application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * A copy-on-write list lets register run during a dispatch: the running forEach walks the old
     * snapshot, so a callback added then first hears the next event.
     */
    private val callbacks = CopyOnWriteArrayList<ActivityCallbacks>()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun register(activityCallbacks: ActivityCallbacks) {
        callbacks += activityCallbacks
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.forEach { it.onActivityCreated(activity) }

    override fun onActivityStarted(activity: Activity) = callbacks.forEach { it.onActivityStarted(activity) }

    override fun onActivityResumed(activity: Activity) = callbacks.forEach { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = callbacks.forEach { it.onActivityPaused(activity) }

    override fun onActivityStopped(activity: Activity) = callbacks.forEach { it.onActivityStopped(activity) }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = callbacks.forEach { it.onActivityDestroyed(activity) }
}
