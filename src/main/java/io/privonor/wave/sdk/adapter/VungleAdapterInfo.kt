package io.privonor.wave.sdk.adapter

import ads.adapter.base.AdapterConfig

/**
 * The Vungle adapter's settings: the host app's Vungle app id.
 */
data class VungleAdapterInfo(val appId: String) : AdapterConfig
