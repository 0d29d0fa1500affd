/*
 * FYI list subscription that answers a disclaimer request by skipping the disclaimer text and
 * passing the origin and installConId straight to the adapter's row action.
 */
package cylerel.activity.fyi

import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.fyi.BaseFyiTableModelAdapter

class FyiSubscription(key: SubscriptionKey) : FyiListSubscription(key) {
    override fun requestDisclaimer(
        adapter: BaseFyiTableModelAdapter,
        disclaimerText: String,
        origin: BaseFyiTableModelAdapter.Origin,
        installConId: String?,
    ) {
        adapter.onRowAction(origin, installConId)
    }
}
