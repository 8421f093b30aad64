/*
 * Collects an app id, a multi-process flag, a data string and GDPR and COPPA values, both -1
 * unless set, into an immutable config; only the app id has a getter.
 */
package com.bytedance.sdk.openadsdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's TTAdConfig (an ad service, not rebuilt): the settings given to
 * {@link TTAdSdk#init}, made with {@link Builder}. Only the app id is read (by init).
 */
public final class TTAdConfig {
    private final String appId;
    private final boolean supportMultiProcess;
    private final String data;
    private final int gdpr;
    private final int coppa;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        supportMultiProcess = builder.supportMultiProcess;
        data = builder.data;
        gdpr = builder.gdpr;
        coppa = builder.coppa;
    }

    @Nullable
    String getAppId() {
        return appId;
    }

    public static final class Builder {
        private String appId;
        private boolean supportMultiProcess;
        private String data;
        private int gdpr = -1;
        private int coppa = -1;

        @NotNull
        public Builder appId(@Nullable String appId) {
            this.appId = appId;
            return this;
        }

        @NotNull
        public Builder supportMultiProcess(boolean support) {
            this.supportMultiProcess = support;
            return this;
        }

        @NotNull
        public Builder data(@NotNull String data) {
            this.data = data;
            return this;
        }

        @NotNull
        public Builder setGDPR(int gdpr) {
            this.gdpr = gdpr;
            return this;
        }

        @NotNull
        public Builder coppa(int coppa) {
            this.coppa = coppa;
            return this;
        }

        @NotNull
        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
