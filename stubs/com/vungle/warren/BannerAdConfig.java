/**
 * Stand-in for the Vungle SDK's BannerAdConfig (an ad service, not rebuilt; this is not the real
 * SDK): the banner options VungleAdapter builds as BannerAdConfig(size) and passes to
 * Banners.loadBanner, which reads the size from it.
 */
package com.vungle.warren;

import androidx.annotation.NonNull;

public class BannerAdConfig {
  private final AdConfig.AdSize adSize;

  public BannerAdConfig(@NonNull AdConfig.AdSize adSize) {
    this.adSize = adSize;
  }

  /** Read by Banners.loadBanner only. */
  @NonNull
  AdConfig.AdSize adSize() {
    return adSize;
  }
}
