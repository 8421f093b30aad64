package optin.privacy.ui

import android.content.Context

/**
 * Holds the user's privacy choice for the SDK's ads; while there is none, asks for it through
 * the opt-in sheet.
 */
class PrivacyManager internal constructor(internal val optInPrivacyView: OptInPrivacyView) {

    /**
     * The user's choice: null until answered, kept in memory for the process.
     */
    @Volatile
    var consent: Boolean? = null
        private set

    /**
     * Listeners waiting for the answer; one sheet is shown for all of them.
     */
    private val waiting = mutableListOf<(Boolean) -> Unit>()

    /**
     * Hands the known choice to the listener at once, or shows the opt-in sheet on the context
     * and hands it the answer.
     */
    @Synchronized
    fun requestConsent(context: Context, listener: (Boolean) -> Unit) {
        consent?.let { return listener(it) }
        waiting += listener
        if (waiting.size == 1) optInPrivacyView.showOptIn(context, ::onChoice)
    }

    @Synchronized
    private fun onChoice(agreed: Boolean) {
        consent = agreed
        waiting.forEach { it(agreed) }
        waiting.clear()
    }
}
