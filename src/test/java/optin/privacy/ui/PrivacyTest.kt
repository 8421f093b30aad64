/*
 * Checks the privacy opt-in sheets under Robolectric. Its WebView runs no page, so finishPage
 * waits for a page's markup, calls onPageFinished by hand and returns the dialog that then shows.
 * The sheets' bindings are read by reflection from the view's private fields. Tests click the
 * sheet buttons or call the page's JavaScript bridge. They then check the reported choices, the
 * stored consent and whether a banner loaded through the SDK stays hidden.
 */
package optin.privacy.ui

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.webkit.WebView
import app.core.SdkInstance
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.privonor.wave.ad
import io.privonor.wave.await
import io.privonor.wave.idleFor
import io.privonor.wave.linkRequest
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.startSdk
import io.privonor.wave.stubs.AdServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import sdk.core.internal.databinding.OptInChoicesLayoutBinding
import sdk.core.internal.databinding.OptInLayoutBinding
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private lateinit var server: AdServerStub
    private lateinit var sdk: SdkInstance
    private lateinit var activity: Activity
    private lateinit var view: OptInPrivacyView
    /**
     * Choices passed to the showOptIn and requestConsent callbacks, in order.
     */
    private val choices = CopyOnWriteArrayList<Boolean>()

    @Before
    fun setUp() {
        startSdk().let { (s, i) -> server = s; sdk = i }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = sdk.privacyManager.optInPrivacyView
    }

    @After
    fun tearDown() = server.close()

    /** The view's bindings are private: read them by name. */
    private inline fun <reified T> binding(name: String): T? =
        OptInPrivacyView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as T?

    /** Waits for the web view's page, finishes it as a WebView would and returns the sheet it shows. */
    private fun finishPage(webView: () -> WebView?, page: String): Dialog {
        // webView is a lambda so each poll reads the binding again, which stays null until the
        // sheet is built. Comparing with true counts a missing view or page as not ready.
        await { webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(page) } == true }
        shadowOf(webView()).webViewClient.onPageFinished(webView(), null)
        // The latest shown dialog is taken as the sheet whose page was just finished.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun optInSheet() = binding<OptInLayoutBinding>("optinLayoutBinding")
    private fun choicesSheet() = binding<OptInChoicesLayoutBinding>("optinChoicesLayoutBinding")

    /**
     * Passes through the opt-in sheet to the choices sheet. The choices page is recognised by the
     * opt-out call it contains.
     */
    private fun showChoicesSheet(): Dialog {
        finishPage({ optInSheet()?.optinWebview }, "Your privacy")
        optInSheet()!!.showChoicesButton.performClick()
        return finishPage({ choicesSheet()?.choiceWebview }, "Privonor.onClickOptOut()")
    }

    private fun loadBanner() {
        server.register(ad("b1"))
        // In the tests that call this, loading a banner is what brings up the opt-in sheet, with
        // no explicit showOptIn.
        sdk.bannerAdHandler.loadBanner(activity, "b1", PrivonorBannerConfig(), null)
    }

    /**
     * Null while no holder exists for b1.
     */
    private fun bannerState() = sdk.bannerViewHandler.getBannerViewHolder("b1")?.bannerVisibilityState

    @Test
    fun acceptingTheOptInSheetShowsTheGatedBanner() {
        loadBanner()
        val sheet = finishPage({ optInSheet()?.optinWebview }, "Your privacy")
        assertTrue(sheet is BottomSheetDialog)
        // Before consent the banner is held hidden.
        assertEquals(View.GONE, bannerState())

        optInSheet()!!.acceptButton.performClick()
        await { bannerState() == View.VISIBLE }
        assertFalse(sheet.isShowing)
        assertEquals(true, sdk.privacyManager.consent)
    }

    @Test
    fun theChoicesSheetOpensExpandedAndReportsAcceptThenDecline() {
        view.showOptIn(activity) { choices += it }
        val sheet = showChoicesSheet() as BottomSheetDialog
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.behavior.state)
        choicesSheet()!!.btnAccept.performClick()
        assertEquals(listOf(true), choices)

        view.showOptIn(activity) { choices += it }
        showChoicesSheet()
        choicesSheet()!!.btnDecline.performClick()
        assertEquals(listOf(true, false), choices)
    }

    @Test
    fun thePagesOptOutShowsTheMessageAndOkDeclinesSoNoBannerIsShown() {
        loadBanner()
        val sheet = showChoicesSheet()
        val webView = choicesSheet()!!.choiceWebview
        (shadowOf(webView).getJavascriptInterface("Privonor") as OptOutJsBridge).onClickOptOut()
        with(choicesSheet()!!) {
            await { optOutMessageTextView.visibility == View.VISIBLE }
            assertEquals(View.GONE, choiceWebview.visibility)
            assertEquals(View.GONE, dataPrivacyActionLayout.visibility)
            optOutActionOk.performClick()
        }
        assertFalse(sheet.isShowing)
        assertEquals(false, sdk.privacyManager.consent)
        // Lets 300 ms of scheduled work run, so a banner shown late would be caught.
        idleFor(300)
        assertEquals(View.GONE, bannerState())

        // A later showing restores the page and its buttons and hides the opt-out message.
        view.showOptIn(activity) { choices += it }
        showChoicesSheet()
        with(choicesSheet()!!) {
            assertEquals(View.VISIBLE, choiceWebview.visibility)
            assertEquals(View.VISIBLE, dataPrivacyActionLayout.visibility)
            assertEquals(View.GONE, optOutMessageTextView.visibility)
        }
    }

    @Test
    fun aMissingPageIsReportedAndCountsAsADecline() {
        // Assets come from the system, which lacks the SDK's pages, so loading the consent page
        // fails.
        val noPages = object : ContextWrapper(activity) {
            override fun getAssets() = Resources.getSystem().assets
        }
        sdk.privacyManager.requestConsent(noPages) { choices += it }
        await { choices.isNotEmpty() }
        assertEquals(listOf(false), choices)
        assertEquals(false, sdk.privacyManager.consent)
        // The failure is logged under the PrivonorWave tag and counts as a decline.
        assertTrue(ShadowLog.getLogsForTag("PrivonorWave").any { it.msg.startsWith("FAIL_DOWNLOAD_FILE") })
    }

    @Test
    fun aLinkInAPageOpensOutsideTheWebView() {
        view.showOptIn(activity) { choices += it }
        finishPage({ optInSheet()?.optinWebview }, "Your privacy")
        val webView = optInSheet()!!.optinWebview
        // True means the web view does not load the link itself; the activity starts an
        // ACTION_VIEW intent for it instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkRequest("https://privonor.example/privacy")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://privonor.example/privacy", opened.dataString)
    }
}
