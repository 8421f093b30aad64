package app.databinding

import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.privonor.wave.ui.vast.ui.VastPlayer
import io.privonor.wave.ui.vast.widget.CountDownView

/**
 * The views of layout activity_wave_ad_view.
 */
internal class AdBinding(
    val root: FrameLayout,
    val adContainer: FrameLayout,
    val adImageHolder: ImageView,
    val bottomContainer: LinearLayout,
    val close: ImageView,
    val countdownClose: CountDownView,
    val info: ImageView,
    val infoContainer: FrameLayout,
    val infoLayout: FrameLayout,
    val installPrompt: WebView,
    val logo: ImageView,
    val mainContainer: LinearLayout,
    val mute: ImageView,
    val progress: ProgressBar,
    val skipVideo: ImageView,
    val videoPlayer: VastPlayer,
)
