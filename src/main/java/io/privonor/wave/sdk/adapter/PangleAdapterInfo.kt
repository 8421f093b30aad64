package io.privonor.wave.sdk.adapter

import ads.adapter.base.AdConfig2

/**
 * The Pangle adapter's settings: the host app's Pangle app id.
 */
data class PangleAdapterInfo(val appId: String) : AdConfig2
