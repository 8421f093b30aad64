package com.bytedance.sdk.openadsdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the Pangle SDK's AdSlot (an ad service, not rebuilt): what to load, made with
 * {@link Builder}: the placement (code id), the banner size the app accepts and the bid markup.
 */
public final class AdSlot {
    private final String codeId;
    private final int expressWidth;
    private final int expressHeight;
    private final String bidAdm;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        expressWidth = builder.width;
        expressHeight = builder.height;
        bidAdm = builder.bidAdm;
    }

    int getExpressWidth() {
        return expressWidth;
    }

    int getExpressHeight() {
        return expressHeight;
    }

    /** The bid markup, or null when it is missing, empty or blank. */
    @Nullable
    String getMarkup() {
        return bidAdm == null || bidAdm.trim().isEmpty() ? null : bidAdm;
    }

    public static final class Builder {
        private String codeId;
        private int width;
        private int height;
        private String bidAdm;

        @NotNull
        public Builder setCodeId(@Nullable String codeId) {
            this.codeId = codeId;
            return this;
        }

        @NotNull
        public Builder setExpressViewAcceptedSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        @NotNull
        public Builder withBid(@NotNull String adm) {
            this.bidAdm = adm;
            return this;
        }

        @NotNull
        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
