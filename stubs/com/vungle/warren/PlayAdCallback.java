/**
 * Stand-in for the Vungle SDK's PlayAdCallback (an ad service, not rebuilt; this is not the real
 * SDK): what Vungle.playAd and a VungleBanner report to. It has exactly the methods
 * VunglePlayListener overrides, with the same parameter types and nullability.
 */
package com.vungle.warren;

import androidx.annotation.Nullable;
import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
  /** Reports the creative of the ad being played; the stand-in does not call it. */
  void creativeId(@Nullable String placementId);

  /** Playback of a loaded ad began. */
  void onAdStart(@Nullable String placementId);

  /** The ad was seen (the impression). */
  void onAdViewed(@Nullable String placementId);

  /** The user clicked the ad; the stand-in calls it for a clicked banner. */
  void onAdClick(@Nullable String placementId);

  /** The click took the user out of the app; the stand-in does not call it. */
  void onAdLeftApplication(@Nullable String placementId);

  /** The viewer earned the reward; the stand-in calls it for every played ad, before onAdEnd. */
  void onAdRewarded(@Nullable String placementId);

  /** The ad closed. */
  void onAdEnd(@Nullable String placementId);

  /** The ad closed, with whether it was fully viewed and whether its call to action was clicked. */
  void onAdEnd(@Nullable String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

  /** The ad could not be played. */
  void onError(@Nullable String placementId, @Nullable VungleException exception);
}
