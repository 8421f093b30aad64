package com.bytedance.sdk.openadsdk;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the Pangle SDK's TTAdManager (an ad service, not rebuilt): hands out the
 * {@link TTAdNative} loaders.
 */
public final class TTAdManager {
    TTAdManager() {
    }

    /** A loader whose banners build their views on {@code context}. */
    @NotNull
    public TTAdNative createAdNative(@NotNull Context context) {
        return new TTAdNative(context);
    }
}
