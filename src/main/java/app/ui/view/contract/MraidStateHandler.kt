/*
 * Contract for MRAID state changes, preparing and showing the main view, reporting geometry on
 * entry, and wiring touch listeners.
 */
package app.ui.view.contract

import app.model.AdType

interface MraidStateHandler {
  fun setState(nextState: AdType)
  fun mapNextState(state: AdType): AdType
  fun onEnterMainView()
  fun onStateChanged(nextState: AdType)
  fun showMainView()
  fun prepareMainView()
  fun attachTouchListeners()
}
