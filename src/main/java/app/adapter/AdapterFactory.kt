package app.adapter

import ads.adapter.base.AdAdapter
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding

/**
 * Picks the adapter that loads and shows a bid, by the network that won it.
 */
class AdapterFactory(
    private val privonorAdapter: AdAdapter,
    private val pangleAdapter: AdAdapter,
    private val vungleAdapter: AdAdapter,
) {

    fun adapterFor(bidding: AdvancedBidding): AdAdapter = when (bidding) {
        AdvancedBidding.PRIVONOR -> privonorAdapter
        AdvancedBidding.PANGLE -> pangleAdapter
        AdvancedBidding.VUNGLE -> vungleAdapter
    }

    fun primaryAdapter(): AdAdapter = privonorAdapter

    fun secondaryAdapter(): AdAdapter = pangleAdapter

    fun tertiaryAdapter(): AdAdapter = vungleAdapter

    // No further adapters exist: the remaining accessors give the SDK's own one.

    fun quaternaryAdapter(): AdAdapter = privonorAdapter

    fun quinaryAdapter(): AdAdapter = privonorAdapter
}
