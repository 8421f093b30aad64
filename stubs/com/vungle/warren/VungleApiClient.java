/**
 * Stand-in for the Vungle SDK's VungleApiClient (an ad service, not rebuilt; this is not the real
 * SDK): only its WrapperFramework enum, which VungleAdapter passes to Plugin.addWrapperInfo.
 * The stand-in makes no network calls, so the class has nothing else.
 */
package com.vungle.warren;

public final class VungleApiClient {
  private VungleApiClient() {}

  /** The wrapper a host SDK declares itself as; VungleAdapter uses vunglehbs. */
  public enum WrapperFramework {
    vunglehbs
  }
}
