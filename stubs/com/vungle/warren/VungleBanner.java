/**
 * Stand-in for the Vungle SDK's VungleBanner (an ad service, not rebuilt; this is not the real
 * SDK): the view of a loaded banner, which Banners.getBanner gives and VungleAdapter mounts. It
 * shows the banner's markup as text, calls its PlayAdCallback's onAdStart and onAdViewed once,
 * the first time it is attached to a window, and onAdClick when clicked. destroyAd() forgets the
 * banner it stands for in Banners, so Banners.canPlayAd is false for it afterwards, and it
 * reports nothing more.
 */
package com.vungle.warren;

import android.content.Context;
import android.widget.TextView;
import androidx.annotation.NonNull;

public class VungleBanner extends TextView {
  private final String placementId;
  private final String markup;
  private final AdConfig.AdSize size;
  private final PlayAdCallback callback;
  private boolean viewed = false;
  private boolean destroyed = false;

  VungleBanner(
      @NonNull Context context,
      @NonNull String placementId,
      @NonNull String markup,
      @NonNull AdConfig.AdSize size,
      @NonNull PlayAdCallback callback) {
    super(context);
    this.placementId = placementId;
    this.markup = markup;
    this.size = size;
    this.callback = callback;
    setText(markup);
    setOnClickListener(v -> {
      if (!destroyed) callback.onAdClick(placementId);
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (viewed || destroyed) return;
    viewed = true;
    callback.onAdStart(placementId);
    callback.onAdViewed(placementId);
  }

  public synchronized void destroyAd() {
    if (destroyed) return;
    destroyed = true;
    Banners.forget(placementId, markup, size);
  }
}
