package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTRewardVideoAd (an ad service, not rebuilt): a loaded rewarded
 * ad, shown once. There is no real UI: {@link #showRewardVideoAd} reports {@code onAdShow}, and
 * {@link #close} is the user's close button, pressed after the video has played and earned the
 * reward. Callbacks run on the calling thread.
 */
public final class TTRewardVideoAd {
    private static final int LOADED = 0;
    private static final int SHOWING = 1;
    private static final int CLOSED = 2;

    private volatile RewardAdInteractionListener listener;
    private int state = LOADED;

    TTRewardVideoAd() {
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onRewardVerify(
                boolean rewardVerify,
                int rewardAmount,
                @Nullable String rewardName,
                int code,
                @Nullable String message);
    }

    private static volatile @Nullable TTRewardVideoAd onScreen;

    /** The ad on the screen, whose close button the user presses; null when none is shown. */
    public static @Nullable TTRewardVideoAd onScreen() {
        return onScreen;
    }

    public void setRewardAdInteractionListener(@NotNull RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Shows the ad over {@code activity}; an ad is shown once, later calls do nothing. */
    public void showRewardVideoAd(@Nullable Activity activity) {
        synchronized (this) {
            if (state != LOADED) return;
            state = SHOWING;
            onScreen = this;
        }
        RewardAdInteractionListener l = listener;
        if (l != null) l.onAdShow();
    }

    /**
     * The user's close button, pressed once the video has played: reports
     * {@code onVideoComplete}, then the verified reward with
     * {@code onRewardVerify(true, 0, null, 0, null)} (the slot carries no reward amount or name),
     * then {@code onAdClose}. Does nothing unless the ad is showing.
     */
    public void close() {
        synchronized (this) {
            if (state != SHOWING) return;
            state = CLOSED;
            onScreen = null;
        }
        RewardAdInteractionListener l = listener;
        if (l != null) {
            l.onVideoComplete();
            l.onRewardVerify(true, 0, null, 0, null);
            l.onAdClose();
        }
    }
}
