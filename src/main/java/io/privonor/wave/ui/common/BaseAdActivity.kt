/*
 * Drives its own LifecycleRegistry from the platform Activity callbacks, so lifecycle-aware
 * observers and view models work with a plain Activity. Subclasses must call layoutViews first,
 * because setupBaseLayout and ActionHandler.execute read its lateinit views. Subclasses also
 * supply the padding and margin setters that the insets listener calls.
 */
package io.privonor.wave.ui.common

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.ui.view.contract.InfoLayerView

/**
 * A full-screen ad's activity: lifecycle owner and view-model store, the window insets applied to
 * its controls, and the info layer that the info button opens and closes.
 */
abstract class BaseAdActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    private lateinit var root: FrameLayout
    private lateinit var infoContainer: FrameLayout
    /**
     * Read once by setupBaseLayout, so it must be set before that call for the info button to get
     * its listener.
     */
    var infoClickBinder: InfoLayerView? = null
    val actionHandler = ActionHandler()

    abstract fun setInfoPadding(padding: Int)
    abstract fun setControlsPadding(padding: Int)
    abstract fun setEndControlsMargin(margin: Int)
    abstract fun setStartPadding(padding: Int)

    fun layoutViews(root: FrameLayout, infoContainer: FrameLayout) {
        this.root = root
        this.infoContainer = infoContainer
    }

    /** Keeps the controls clear of the system bars and cut-outs, and wires the info button. */
    fun setupBaseLayout() {
        // Only the left and right system-window insets are read: left goes to setStartPadding,
        // right to setInfoPadding.
        root.setOnApplyWindowInsetsListener { _, insets ->
            @Suppress("DEPRECATION")
            setStartPadding(insets.systemWindowInsetLeft)
            @Suppress("DEPRECATION")
            setInfoPadding(insets.systemWindowInsetRight)
            insets
        }
        // Any state other than VISIBLE, INVISIBLE included, counts as closed: opening shows the
        // layout and pauses the ad, closing sets it GONE and calls setInfoVisible(true).
        infoClickBinder?.setInfoClickListener { infoLayout ->
            val opening = infoLayout.visibility != View.VISIBLE
            infoLayout.visibility = if (opening) View.VISIBLE else View.GONE
            if (opening) infoClickBinder?.setPaused(true) else infoClickBinder?.setInfoVisible(true)
        }
    }

    fun setPadding(view: View, padding: Int) = view.setPadding(padding, padding, padding, padding)

    /**
     * Only the end margin changes; params without margins are left alone.
     */
    fun setMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = margin
            view.layoutParams = it
        }
    }

    /** The info layer stays hidden until the info button opens it. */
    fun updateSpacerView(view: View) {
        view.visibility = View.GONE
    }

    inner class ActionHandler {
        /** Runs the action with the info container once it is laid out. */
        fun execute(action: (FrameLayout) -> Unit) {
            // Needs infoContainer from layoutViews; the action runs later on the main thread,
            // never inline.
            infoContainer.post { action(infoContainer) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Up events go after super and down events before it, so the registry moves in step with
        // the Activity.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // View models are kept through a configuration change and cleared on any other destroy.
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}
