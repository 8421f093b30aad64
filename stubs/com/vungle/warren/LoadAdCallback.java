/**
 * Stand-in for the Vungle SDK's LoadAdCallback (an ad service, not rebuilt; this is not the real
 * SDK): what Vungle.loadAd and Banners.loadBanner report to. The project's VungleLoadListener is
 * meant to implement it.
 */
package com.vungle.warren;

import androidx.annotation.Nullable;
import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
  /** The ad for placementId is loaded and can be played (or shown, for a banner). */
  void onAdLoad(@Nullable String placementId);

  /** The ad for placementId could not be loaded. */
  void onError(@Nullable String placementId, @Nullable VungleException exception);
}
