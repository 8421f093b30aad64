package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTAdNative (an ad service, not rebuilt): loads ads from an
 * {@link AdSlot}'s bid markup. A slot without markup (empty or blank) fails with
 * {@code onError(code, message)}; a slot with markup loads an ad. Callbacks run on the calling
 * thread.
 */
public final class TTAdNative {
    private static final int ERROR_NO_BID = 4001;
    private static final String NO_BID_MESSAGE = "the ad slot has no bid markup";

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeExpressAdListener {
        void onError(int code, @Nullable String message);

        void onNativeExpressAdLoad(@Nullable List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, @Nullable String message);

        void onFullScreenVideoAdLoad(@Nullable TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener {
        void onError(int code, @Nullable String message);

        void onRewardVideoAdLoad(@Nullable TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    /** Loads one banner; its view is built on this loader's context when it is rendered. */
    public void loadBannerExpressAd(
            @NotNull AdSlot adSlot, @NotNull NativeExpressAdListener listener) {
        String markup = adSlot.getMarkup();
        if (markup == null) {
            listener.onError(ERROR_NO_BID, NO_BID_MESSAGE);
            return;
        }
        listener.onNativeExpressAdLoad(
                Collections.singletonList(new TTNativeExpressAd(context, adSlot, markup)));
    }

    public void loadFullScreenVideoAd(
            @NotNull AdSlot adSlot, @NotNull FullScreenVideoAdListener listener) {
        if (adSlot.getMarkup() == null) {
            listener.onError(ERROR_NO_BID, NO_BID_MESSAGE);
            return;
        }
        listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
        listener.onFullScreenVideoCached();
    }

    public void loadRewardVideoAd(@NotNull AdSlot adSlot, @NotNull RewardVideoAdListener listener) {
        if (adSlot.getMarkup() == null) {
            listener.onError(ERROR_NO_BID, NO_BID_MESSAGE);
            return;
        }
        listener.onRewardVideoAdLoad(new TTRewardVideoAd());
        listener.onRewardVideoCached();
    }
}
