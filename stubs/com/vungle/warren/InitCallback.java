/**
 * Stand-in for the Vungle SDK's InitCallback (an ad service, not rebuilt; this is not the real
 * SDK): what Vungle.init reports to. It has exactly the methods VungleAdapter overrides.
 */
package com.vungle.warren;

import androidx.annotation.Nullable;
import com.vungle.warren.error.VungleException;

public interface InitCallback {
  /** Init finished; Vungle.isInitialized() is already true when this is called. */
  void onSuccess();

  /** Init failed (the stand-in fails it for a null or blank app id). */
  void onError(@Nullable VungleException exception);

  /** An auto-cached ad became available; the stand-in auto-caches nothing, so never calls it. */
  void onAutoCacheAdAvailable(@Nullable String placementId);
}
