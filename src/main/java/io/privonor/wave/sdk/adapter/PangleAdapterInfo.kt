package io.privonor.wave.sdk.adapter

import ads.adapter.base.AdapterConfig

/**
 * The Pangle adapter's settings: the host app's Pangle app id.
 */
data class PangleAdapterInfo(val appId: String) : AdapterConfig
