package com.ironsource.adqualitysdk.sdk.i;

/**
 * Stand-in for the ironSource ad-quality SDK's internal class t (not rebuilt): it counts the
 * callbacks that its inner listeners forward to it.
 */
public class t {
    private int forwarded;

    private void onForwarded() {
        forwarded++;
    }

    public int forwarded() {
        return forwarded;
    }

    static void access$31900(t outer) {
        outer.onForwarded();
    }
}
