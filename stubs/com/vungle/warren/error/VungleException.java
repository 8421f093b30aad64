/**
 * Stand-in for the Vungle SDK's VungleException (an ad service, not rebuilt; this is not the real
 * SDK): the error the stand-in passes to InitCallback.onError, LoadAdCallback.onError and
 * PlayAdCallback.onError. Written from the callers in app.adapter.vungle, which read only
 * getExceptionCode() (Kotlin: exceptionCode) and the Exception's own message.
 */
package com.vungle.warren.error;

import androidx.annotation.NonNull;

public class VungleException extends Exception {
  private final int exceptionCode;

  /** The codes are the stand-in's own; see Vungle and Banners. */
  public VungleException(int exceptionCode, @NonNull String message) {
    super(message);
    this.exceptionCode = exceptionCode;
  }

  /** Why the stand-in failed. */
  public int getExceptionCode() {
    return exceptionCode;
  }
}
