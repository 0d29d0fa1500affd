package valredex

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import cylerel.shared.util.BaseUIUtil
import portfolio.PortfolioEventBus
import portfolio.PortfolioListener
import portfolio.PortfolioUpdates

/**
 * The orders and trades screen's state that outlives its views: the live orders count of the
 * selected account (the Orders tab badge), from the portfolio summary updates. An account change
 * clears it until the next update.
 */
class ValreDexViewModel : ViewModel() {

    private val orderCount = MutableLiveData<String?>()

    private val portfolioListener = object : PortfolioListener {
        override fun onAccountChanged(account: String?) {
            orderCount.postValue(null)
        }

        override fun onUpdate(update: PortfolioUpdates.Update) {
            orderCount.postValue(BaseUIUtil.formatCounter(update.ordersCount()))
        }
    }

    init {
        PortfolioEventBus.instance().addListener(portfolioListener)
    }

    /** The badge text of the orders count; null while unknown. */
    fun orderCount(): String? = orderCount.value

    fun observeOrderCount(owner: LifecycleOwner, observer: Observer<String>) {
        @Suppress("UNCHECKED_CAST")
        orderCount.observe(owner, observer as Observer<in String?>)
    }

    override fun onCleared() {
        PortfolioEventBus.instance().removeListener(portfolioListener)
        super.onCleared()
    }
}
