package com.bytedance.sdk.openadsdk;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTAdSdk (an ad service, not rebuilt): the SDK's entry point.
 * {@link #init} succeeds when the config carries an app id and fails otherwise;
 * {@link #isInitSuccess} tells whether the latest init succeeded. Callbacks run on the calling
 * thread.
 */
public final class TTAdSdk {
    /** The outcome of {@link #init}. */
    public interface InitCallback {
        void success();

        void fail(int status, @Nullable String errorMsg);
    }

    private static final int ERROR_NO_APP_ID = 4000;
    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static volatile boolean initSuccess = false;

    private TTAdSdk() {
    }

    /** Initialises the SDK with {@code config} and reports the outcome to {@code callback}. */
    public static void init(
            @NotNull Context context, @NotNull TTAdConfig config, @NotNull InitCallback callback) {
        String appId = config.getAppId();
        if (appId == null || appId.trim().isEmpty()) {
            initSuccess = false;
            callback.fail(ERROR_NO_APP_ID, "app id is missing from the config");
        } else {
            initSuccess = true;
            callback.success();
        }
    }

    /** Whether the latest {@link #init} succeeded. */
    public static boolean isInitSuccess() {
        return initSuccess;
    }

    @NotNull
    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
