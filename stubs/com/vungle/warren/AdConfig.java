/**
 * Stand-in for the Vungle SDK's AdConfig (an ad service, not rebuilt; this is not the real SDK):
 * the play/load options VungleAdapter passes as AdConfig(), and the banner sizes it maps
 * PrivonorBannerSize onto. The adapter sets no option, so the stand-in has none.
 */
package com.vungle.warren;

public class AdConfig {
  public AdConfig() {}

  /** The banner sizes VungleAdapter names. */
  public enum AdSize {
    BANNER,
    VUNGLE_MREC,
    BANNER_LEADERBOARD
  }
}
