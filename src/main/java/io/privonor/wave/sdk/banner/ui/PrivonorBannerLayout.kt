package io.privonor.wave.sdk.banner.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A banner container that the host app places in its own layout; the SDK then mounts the banner
 * in it instead of over the activity's content.
 */
class PrivonorBannerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs)
