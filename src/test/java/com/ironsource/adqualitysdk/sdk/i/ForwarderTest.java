/*
 * Builds a callback from nested wrappers around one outer instance, calls it twice, and expects
 * outer.forwarded() to return 2.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForwarderTest {
    @Test
    public void callbackReachesTheOuterInstance() {
        t outer = new t();
        iz.a_2 callback = new t$1$5(new t$1(outer));
        callback.ﻛ();
        callback.ﻛ();
        assertEquals(2, outer.forwarded());
    }
}
