/*
 * Listener called with a loaded URL, which may be null.
 */
package app.ui.view.contract

interface ContentListener {
  fun onUrlLoaded(url: String?)
}
