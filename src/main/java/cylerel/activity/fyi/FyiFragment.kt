/*
 * Supplies BaseFyiFragment with a FyiSubscription built only from the key, ignoring extra data,
 * and with a FyiListLogic bound to this fragment.
 */
package cylerel.activity.fyi

import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.fyi.BaseFyiListLogic

class FyiFragment : BaseFyiFragment<FyiSubscription>() {
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): FyiSubscription {
        return FyiSubscription(key)
    }

    override fun createListLogic(): BaseFyiListLogic {
        return FyiListLogic(this)
    }
}
