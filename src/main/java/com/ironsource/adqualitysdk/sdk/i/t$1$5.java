/*
 * Forwards each interface callback to a static method, passing the stored outer object's enclosing
 * instance.
 */
package com.ironsource.adqualitysdk.sdk.i;

final class t$1$5 implements iz.a_2
{
    @Override
    public final void ﻛ()
    {
        t.access$31900(ﾒ.this$0);
    }

    t$1$5(t$1 outer)
    {
        ﾒ = outer;
    }

    private t$1 ﾒ;
}
