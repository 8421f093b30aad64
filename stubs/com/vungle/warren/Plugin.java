/**
 * Stand-in for the Vungle SDK's Plugin (an ad service, not rebuilt; this is not the real SDK):
 * where VungleAdapter declares its wrapper framework and version before Vungle.init. The
 * stand-in records the latest declaration.
 */
package com.vungle.warren;

import androidx.annotation.NonNull;

public final class Plugin {
  private static volatile VungleApiClient.WrapperFramework wrapperFramework;
  private static volatile String wrapperFrameworkVersion;

  private Plugin() {}

  public static synchronized void addWrapperInfo(
      @NonNull VungleApiClient.WrapperFramework wrapperFramework,
      @NonNull String wrapperFrameworkVersion) {
    Plugin.wrapperFramework = wrapperFramework;
    Plugin.wrapperFrameworkVersion = wrapperFrameworkVersion;
  }
}
