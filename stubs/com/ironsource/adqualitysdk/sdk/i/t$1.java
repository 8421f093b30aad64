package com.ironsource.adqualitysdk.sdk.i;

/**
 * Stand-in for the ironSource ad-quality SDK's inner class t$1: it holds its outer t.
 */
final class t$1 {
    final t this$0;

    t$1(t outer) {
        this$0 = outer;
    }
}
