/*
 * Chain request whose load does nothing and whose shouldLoad always returns false.
 */
package cylerel.impact.options

import quotes.ChainRequest

class ImpactOptionChainRequest(conid: String?) : ChainRequest(conid) {

    override fun load() {}

    override fun shouldLoad() = false
}
