package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTFullScreenVideoAd (an ad service, not rebuilt): a loaded
 * interstitial, shown once. There is no real UI: {@link #showFullScreenVideoAd} reports
 * {@code onAdShow}, and {@link #close} is the user's close button. Callbacks run on the calling
 * thread.
 */
public final class TTFullScreenVideoAd {
    private static final int LOADED = 0;
    private static final int SHOWING = 1;
    private static final int CLOSED = 2;

    private volatile FullScreenVideoAdInteractionListener listener;
    private int state = LOADED;

    TTFullScreenVideoAd() {
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private static volatile @Nullable TTFullScreenVideoAd onScreen;

    /** The ad on the screen, whose close button the user presses; null when none is shown. */
    public static @Nullable TTFullScreenVideoAd onScreen() {
        return onScreen;
    }

    public void setFullScreenVideoAdInteractionListener(
            @NotNull FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Shows the ad over {@code activity}; an ad is shown once, later calls do nothing. */
    public void showFullScreenVideoAd(@Nullable Activity activity) {
        synchronized (this) {
            if (state != LOADED) return;
            state = SHOWING;
            onScreen = this;
        }
        FullScreenVideoAdInteractionListener l = listener;
        if (l != null) l.onAdShow();
    }

    /**
     * The user's close button, pressed once the video has played: reports
     * {@code onVideoComplete} then {@code onAdClose}. Does nothing unless the ad is showing.
     */
    public void close() {
        synchronized (this) {
            if (state != SHOWING) return;
            state = CLOSED;
            onScreen = null;
        }
        FullScreenVideoAdInteractionListener l = listener;
        if (l != null) {
            l.onVideoComplete();
            l.onAdClose();
        }
    }
}
