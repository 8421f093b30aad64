/**
 * Stand-in for the Vungle SDK's VungleSettings (an ad service, not rebuilt; this is not the real
 * SDK): the init settings VungleAdapter builds with
 * VungleSettings.Builder().disableBannerRefresh().build() and passes to Vungle.init. The
 * stand-in never refreshes banners on its own, so the flag is only recorded.
 */
package com.vungle.warren;

import androidx.annotation.NonNull;

public final class VungleSettings {
  private final boolean bannerRefreshDisabled;

  private VungleSettings(boolean bannerRefreshDisabled) {
    this.bannerRefreshDisabled = bannerRefreshDisabled;
  }

  boolean bannerRefreshDisabled() {
    return bannerRefreshDisabled;
  }

  public static final class Builder {
    private boolean bannerRefreshDisabled = false;

    public Builder() {}

    @NonNull
    public Builder disableBannerRefresh() {
      bannerRefreshDisabled = true;
      return this;
    }

    @NonNull
    public VungleSettings build() {
      return new VungleSettings(bannerRefreshDisabled);
    }
  }
}
