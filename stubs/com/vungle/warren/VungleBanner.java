/**
 * Stand-in for the Vungle SDK's VungleBanner (an ad service, not rebuilt; this is not the real
 * SDK): a loaded banner that VungleAdapter holds and destroys with destroyAd(). The adapter never
 * adds it to a view, so the stand-in is not a View; destroyAd() forgets the banner it stands for
 * in Banners, so Banners.canPlayAd is false for it afterwards.
 */
package com.vungle.warren;

import androidx.annotation.NonNull;

public class VungleBanner {
  private final String placementId;
  private final String markup;
  private final AdConfig.AdSize size;
  private boolean destroyed = false;

  VungleBanner(@NonNull String placementId, @NonNull String markup, @NonNull AdConfig.AdSize size) {
    this.placementId = placementId;
    this.markup = markup;
    this.size = size;
  }

  public synchronized void destroyAd() {
    if (destroyed) return;
    destroyed = true;
    Banners.forget(placementId, markup, size);
  }
}
