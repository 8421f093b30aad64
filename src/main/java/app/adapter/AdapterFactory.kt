package app.adapter

import ads.adapter.base.AdAdapter
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding

/**
 * Picks the adapter that loads and shows a bid, by the network that won it.
 */
class AdapterFactory(private val privonorAdapter: AdAdapter) {

    fun adapterFor(bidding: AdvancedBidding): AdAdapter = when (bidding) {
        AdvancedBidding.PRIVONOR, AdvancedBidding.PANGLE, AdvancedBidding.VUNGLE -> privonorAdapter
    }

    fun primaryAdapter(): AdAdapter = privonorAdapter

    // No further adapters exist: the remaining accessors give the SDK's own one.
    fun secondaryAdapter(): AdAdapter = privonorAdapter

    fun tertiaryAdapter(): AdAdapter = privonorAdapter

    fun quaternaryAdapter(): AdAdapter = privonorAdapter

    fun quinaryAdapter(): AdAdapter = privonorAdapter
}
