/*
 * Runs a two-step consent flow in bottom sheets: an opt-in sheet and a data-privacy choices sheet,
 * each showing HTML read from a file found by HtmlAssetLoader in a WebView. showOptIn stores the
 * caller's callback and hands the sheet build to privonorExecutor. Each dialog is shown only when
 * its WebView reports that the page has finished loading. Buttons and the page's script lead to
 * private handlers, which dismiss a sheet and send true or false to the stored callback. Bindings
 * are inflated once and reused, while a dialog is rebuilt whenever the Context changes.
 */
package optin.privacy.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import sdk.core.internal.databinding.OptInChoicesLayoutBinding
import sdk.core.internal.databinding.OptInLayoutBinding
import app.error.AdError
import app.executor.TaskExecutor
import app.sentry.SentryReporter
import sdk.core.internal.util.HtmlAssetLoader
import app.log.Logger
import java.io.File

class OptInPrivacyView(
    private val privonorExecutor: TaskExecutor,
    private val sentryRepository: SentryReporter
) {

    private lateinit var optinLayoutBinding: OptInLayoutBinding
    private lateinit var optinChoicesLayoutBinding: OptInChoicesLayoutBinding
    private lateinit var optInSheetDialog: BottomSheetDialog
    private lateinit var optInChoicesDialog: BottomSheetDialog
    /**
     * These flags make configureWebView and addJavascriptInterface run once per WebView; later
     * calls only reload the HTML.
     */
    private var optInWebViewLoaded = false
    private var choicesWebViewLoaded = false

    /**
     * Stays a no-op until showOptIn sets it, so showDataPrivacy called on its own reports to
     * nothing.
     */
    private var onChoiceResult: (Boolean) -> Unit = {}
    /**
     * Called from onSheetDismissed on every dismissal of the opt-in sheet.
     */
    private var onSheetDismiss: () -> Unit = {}

    fun showOptIn(context: Context, callback: (Boolean) -> Unit) {
        try {
            onChoiceResult = callback
            privonorExecutor.submit { buildOptInSheet(context) }
        } catch (e: Exception) {
            Logger.error("OptInPrivacyView#showOptIn", e)
            sentryRepository.report("FAIL_SHOWING_OPT_IN", e)
        }
    }

    // -------------------------------------------------------------------------
    // Main opt-in sheet
    // -------------------------------------------------------------------------

    private fun buildOptInSheet(context: Context) {
        // Returns the file path and whether the file exists.
        val (sdkPath, exists) = HtmlAssetLoader.load(
            context, "opt_in_html.html", "content"
        )
        // A missing file is reported as a refusal (false) and no sheet is shown.
        if (!exists) {
            sentryRepository.report(
                "FAIL_DOWNLOAD_FILE",
                AdError("path of opt_in_html.html, does not exist")
            )
            reportChoice(false)
            return
        }

        if (!::optinLayoutBinding.isInitialized) {
            optinLayoutBinding = OptInLayoutBinding.inflate(LayoutInflater.from(context))
        }
        val optInHtml = File(sdkPath).readText()

        if (!optInWebViewLoaded) {
            // The lambda reads the optInSheetDialog field when the page finishes, so it shows the
            // dialog assigned further down, not a value captured at this point.
            configureWebView(optinLayoutBinding.optinWebview) {
                showDialog(optInSheetDialog)
            }
            optInWebViewLoaded = true
        }
        // This runs on every call, even when the WebView is already set up, and the attached
        // client fires onPageFinish again, which is how a repeat call shows its dialog.
        optinLayoutBinding.optinWebview.loadDataWithBaseURL(
            /* baseUrl = */ null,
            /* data = */ optInHtml,
            /* mimeType = */ "text/html",
            /* encoding = */ "utf-8",
            /* historyUrl = */ null
        )

        // A new dialog is built on the first call or when a different Context is passed, for
        // example from a new Activity; the cached root is removed from its old parent first
        // because an Android View can have only one parent.
        if (!::optInSheetDialog.isInitialized || context != optInSheetDialog.context) {
            optInSheetDialog = BottomSheetDialog(context)
            optInSheetDialog.apply {
                (optinLayoutBinding.root.parent as? ViewGroup)?.removeView(
                    optinLayoutBinding.root
                )
                setContentView(optinLayoutBinding.root)
                dismissWithAnimation = true
                // Not draggable and not cancelable, so the sheet closes only through its buttons.
                behavior.isDraggable = false
                setCancelable(false)
            }
        }

        // Listeners are set again on every call so that the choices button uses the latest
        // context.
        optinLayoutBinding.acceptButton.setOnClickListener { onOptInAccepted() }
        optinLayoutBinding.showChoicesButton.setOnClickListener {
            onShowDataPrivacy(context)
        }
        // Fires on every dismissal, including the ones made by onOptInAccepted and
        // onShowDataPrivacy.
        optInSheetDialog.setOnDismissListener { onSheetDismissed() }
    }

    // -------------------------------------------------------------------------
    // Data-privacy choices sheet
    // -------------------------------------------------------------------------

    fun showDataPrivacy(context: Context) {
        try {
            if (!::optinChoicesLayoutBinding.isInitialized) {
                optinChoicesLayoutBinding = OptInChoicesLayoutBinding.inflate(
                    LayoutInflater.from(context)
                )
            }
            // A sheet reopened after an opt-out shows the choices again, not the opt-out message.
            with(optinChoicesLayoutBinding) {
                optOutMessageTextView.visibility = View.GONE
                optOutActionOk.visibility = View.GONE
                dataPrivacyActionLayout.visibility = View.VISIBLE
                choiceWebview.visibility = View.VISIBLE
            }

            val (sdkPath, exists) = HtmlAssetLoader.load(
                context, "data_privacy_html.html", "content"
            )
            if (!exists) {
                sentryRepository.report(
                    "FAIL_DOWNLOAD_FILE",
                    AdError("path of data_privacy_html.html, does not exist")
                )
                reportChoice(false)
                return
            }

            val dataPrivacyHtml = File(sdkPath).readText()

            // The bridge is exposed to page script under the name "Privonor"; when the page calls
            // onClickOptOut, showChoices switches this sheet to the opt-out message.
            if (!choicesWebViewLoaded) {
                configureWebView(optinChoicesLayoutBinding.choiceWebview) {
                    // Expanded so that the whole sheet is visible as soon as it appears.
                    optInChoicesDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    showDialog(optInChoicesDialog)
                }
                optinChoicesLayoutBinding.choiceWebview.addJavascriptInterface(
                    OptOutJsBridge(this), "Privonor"
                )
                choicesWebViewLoaded = true
            }

            optinChoicesLayoutBinding.choiceWebview.loadDataWithBaseURL(
                /* baseUrl = */ null,
                /* data = */ dataPrivacyHtml,
                /* mimeType = */ "text/html",
                /* encoding = */ "utf-8",
                /* historyUrl = */ null
            )

            if (!::optInChoicesDialog.isInitialized || context != optInChoicesDialog.context) {
                optInChoicesDialog = BottomSheetDialog(context).apply {
                    (optinChoicesLayoutBinding.root.parent as? ViewGroup)?.removeView(
                        optinChoicesLayoutBinding.root
                    )
                    setContentView(optinChoicesLayoutBinding.root)
                    dismissWithAnimation = true
                    behavior.isDraggable = false
                    setCancelable(false)
                }
            }
            optinChoicesLayoutBinding.btnDecline.setOnClickListener { onChoicesDeclined() }
            optinChoicesLayoutBinding.btnAccept.setOnClickListener { onChoicesAccepted() }

        } catch (e: Exception) {
            sentryRepository.report("FAIL_SHOWING_DATA_PRIVACY", e)
        }
    }

    /**
     * Sends the choice to the callback stored by showOptIn.
     */
    private fun reportChoice(agreed: Boolean) {
        onChoiceResult(agreed)
    }

    // -------------------------------------------------------------------------
    // Dialog helpers
    // -------------------------------------------------------------------------

    fun showChoices() {
        // Called from OptOutJsBridge, whose methods the WebView runs on its own thread, not the UI
        // thread, so the view changes are handed to privonorExecutor instead of being made here.
        // showDataPrivacy must have run first, because the binding is lateinit.
        privonorExecutor.submit { setupChoicesSheet() }
    }

    // Replaces the choices web view with the opt-out confirmation message.
    private fun setupChoicesSheet() {
        with(optinChoicesLayoutBinding) {
            optOutActionOk.setOnClickListener { onOptOutConfirmed() }
            // Takes the WebView's current height before hiding it, so the sheet keeps its size
            // when the message replaces the page.
            optOutMessageTextView.minimumHeight = choiceWebview.height
            optOutMessageTextView.visibility = View.VISIBLE
            optOutActionOk.visibility = View.VISIBLE
            dataPrivacyActionLayout.visibility = View.GONE
            choiceWebview.visibility = View.GONE
        }
    }

    // -------------------------------------------------------------------------
    // Internal callbacks
    // -------------------------------------------------------------------------

    private fun onChoicesDeclined() {
        // Reports first and then dismisses, whereas onOptInAccepted dismisses before it reports.
        reportChoice(false)
        optInChoicesDialog.dismiss()
    }

    private fun onChoicesAccepted() {
        reportChoice(true)
        optInChoicesDialog.dismiss()
    }

    private fun onOptInAccepted() {
        optInSheetDialog.dismiss()
        reportChoice(true)
    }

    private fun onShowDataPrivacy(context: Context) {
        // Builds the choices sheet before closing this one; the choices dialog appears later, when
        // its page finishes loading.
        showDataPrivacy(context)
        optInSheetDialog.dismiss()
    }

    private fun onSheetDismissed() {
        onSheetDismiss()
    }

    private fun onOptOutConfirmed() {
        // Confirming the opt-out gives the same false result as Decline.
        onChoiceResult(false)
        optInChoicesDialog.dismiss()
    }

    // -------------------------------------------------------------------------
    // WebView setup helper
    // -------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView, onPageFinish: () -> Unit) {
        val settings = webView.settings
        // JavaScript is needed for the page's own script and for the bridge that showDataPrivacy
        // adds.
        settings.javaScriptEnabled = true
        webView.isClickable = false
        settings.allowFileAccess = true
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Links open outside the app through LinkWebViewClient, and a finished page calls
        // onPageFinish.
        webView.webViewClient = PageFinishedWebViewClient(onPageFinish, webView.context)
        // Swallows JavaScript alerts so that none appear over the sheet.
        webView.webChromeClient = SilentChromeClient()
    }

    /**
     * Showing the dialog goes through the executor, because onPageFinish is called from WebView
     * callbacks.
     */
    private fun showDialog(dialog: BottomSheetDialog) {
        privonorExecutor.submit { dialog.show() }
    }

}
