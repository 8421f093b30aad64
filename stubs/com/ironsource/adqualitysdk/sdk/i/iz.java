package com.ironsource.adqualitysdk.sdk.i;

/**
 * Stand-in for the ironSource ad-quality SDK's class iz: its callback interface a_2.
 */
final class iz {
    interface a_2 {
        void ﻛ();
    }
}
