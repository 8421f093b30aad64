/**
 * Stand-in for the Vungle SDK's Vungle (an ad service, not rebuilt; this is not the real SDK):
 * init, then load, check and play full-screen ads by placement id and bid markup, with the
 * signatures VungleAdapter calls. Callbacks are made synchronously on the calling thread, from the
 * input only:
 *  - init succeeds for a non-blank app id (isInitialized() turns true, then onSuccess), else
 *    onError(VungleException); it keeps the application context, on which banners build their views;
 *  - loadAd records non-blank markup as the loaded ad of its placement and calls onAdLoad, and
 *    calls onError(placementId, VungleException) for blank markup;
 *  - canPlayAd is true only for the loaded ad with that placement and markup;
 *  - playAd of a loaded ad forgets it, then calls onAdStart, onAdViewed, onAdRewarded,
 *    onAdEnd(placementId) and onAdEnd(placementId, true, false); of any other ad it calls
 *    onError(placementId, VungleException).
 */
package com.vungle.warren;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.vungle.warren.error.VungleException;
import java.util.concurrent.ConcurrentHashMap;

public final class Vungle {
  /** The stand-in's own exception codes. */
  static final int CODE_INVALID_APP_ID = 1;
  static final int CODE_EMPTY_MARKUP = 2;
  static final int CODE_AD_NOT_LOADED = 3;

  private static volatile boolean initialized = false;
  private static volatile Context appContext;

  /** Loaded full-screen ads: placement id to the markup loaded for it. */
  private static final ConcurrentHashMap<String, String> loadedAds = new ConcurrentHashMap<>();

  private Vungle() {}

  public static void init(
      @Nullable String appId,
      @NonNull Context context,
      @NonNull InitCallback callback,
      @NonNull VungleSettings settings) {
    if (isBlank(appId)) {
      callback.onError(new VungleException(CODE_INVALID_APP_ID, "Vungle init failed: blank app id"));
      return;
    }
    appContext = context.getApplicationContext();
    initialized = true;
    callback.onSuccess();
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void loadAd(
      @NonNull String placementId,
      @NonNull String markup,
      @NonNull AdConfig config,
      @NonNull LoadAdCallback callback) {
    if (isBlank(markup)) {
      callback.onError(
          placementId,
          new VungleException(CODE_EMPTY_MARKUP, "Vungle load failed for " + placementId + ": blank markup"));
      return;
    }
    loadedAds.put(placementId, markup);
    callback.onAdLoad(placementId);
  }

  public static boolean canPlayAd(@NonNull String placementId, @NonNull String markup) {
    return markup.equals(loadedAds.get(placementId));
  }

  public static void playAd(
      @NonNull String placementId,
      @NonNull String markup,
      @NonNull AdConfig config,
      @NonNull PlayAdCallback callback) {
    // remove(key, value) both checks and forgets the ad, so one load plays at most once.
    if (!loadedAds.remove(placementId, markup)) {
      callback.onError(
          placementId,
          new VungleException(
              CODE_AD_NOT_LOADED,
              "Vungle play failed for " + placementId + ": no ad loaded with this markup"));
      return;
    }
    callback.onAdStart(placementId);
    callback.onAdViewed(placementId);
    callback.onAdRewarded(placementId);
    callback.onAdEnd(placementId);
    callback.onAdEnd(placementId, true, false);
  }

  /** The context given to init, or null before it succeeded. */
  @Nullable
  static Context appContext() {
    return appContext;
  }

  static boolean isBlank(@Nullable String s) {
    return s == null || s.trim().isEmpty();
  }
}
