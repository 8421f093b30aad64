/**
 * Stand-in for the Vungle SDK's Banners (an ad service, not rebuilt; this is not the real SDK):
 * load and check banner ads by placement id, markup and size, with the signatures VungleAdapter
 * calls. Callbacks are made synchronously on the calling thread, from the input only:
 *  - loadBanner records non-blank markup, with the config's size, as the loaded banner of its
 *    placement and calls onAdLoad, and calls onError(placementId, VungleException) for blank
 *    markup;
 *  - canPlayAd is true only for the loaded banner with that placement, markup and size;
 *  - getBanner gives that loaded banner as a VungleBanner view reporting to its PlayAdCallback, or
 *    null when that placement, markup and size were not loaded (or Vungle was not initialized).
 */
package com.vungle.warren;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.vungle.warren.error.VungleException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Banners {
  /** Loaded banners: placement id to the markup and size loaded for it. */
  private static final ConcurrentHashMap<String, Map.Entry<String, AdConfig.AdSize>> loadedBanners =
      new ConcurrentHashMap<>();

  private Banners() {}

  public static void loadBanner(
      @NonNull String placementId,
      @NonNull String markup,
      @NonNull BannerAdConfig config,
      @NonNull LoadAdCallback callback) {
    if (Vungle.isBlank(markup)) {
      callback.onError(
          placementId,
          new VungleException(
              Vungle.CODE_EMPTY_MARKUP, "Vungle banner load failed for " + placementId + ": blank markup"));
      return;
    }
    loadedBanners.put(placementId, new SimpleImmutableEntry<>(markup, config.adSize()));
    callback.onAdLoad(placementId);
  }

  public static boolean canPlayAd(
      @NonNull String placementId, @NonNull String markup, @NonNull AdConfig.AdSize size) {
    return new SimpleImmutableEntry<>(markup, size).equals(loadedBanners.get(placementId));
  }

  @Nullable
  public static VungleBanner getBanner(
      @NonNull String placementId,
      @NonNull String markup,
      @NonNull BannerAdConfig config,
      @NonNull PlayAdCallback callback) {
    Context context = Vungle.appContext();
    if (context == null || !canPlayAd(placementId, markup, config.adSize())) return null;
    return new VungleBanner(context, placementId, markup, config.adSize(), callback);
  }

  /** Forgets the banner loaded for placementId if it is still the one with markup and size. */
  static void forget(@NonNull String placementId, @NonNull String markup, @NonNull AdConfig.AdSize size) {
    loadedBanners.remove(placementId, new SimpleImmutableEntry<>(markup, size));
  }
}
