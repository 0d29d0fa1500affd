package cylerel.activity.contractdetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.orders.OrderRow

/**
 * What a contract details section tells the header it is shown under (scoped to the parent fragment, so the
 * section and the header share it): the section's counts (headerInfo), the one order the header shows in place
 * of the list (singleOrder), and where the section's title sits (titleMode: in the section, or in the header).
 */
class BottomSheetToHeaderViewModel : ViewModel() {

    enum class TitleMode { SECTION, HEADER }

    /** The orders section's counts: all orders, completed ones, special ones (e.g. recurring investments). */
    class OrdersHeaderInfo(val allOrders: Int, val completedOrders: Int, val specialOrders: Int) {
        fun ordersCount(): Int = allOrders
    }

    private val headerInfo = MutableLiveData<OrdersHeaderInfo?>()
    private val singleOrder = MutableLiveData<OrderRow?>()
    private val titleMode = MutableLiveData(TitleMode.SECTION)

    fun headerInfo(): MutableLiveData<OrdersHeaderInfo?> = headerInfo

    fun singleOrder(): MutableLiveData<OrderRow?> = singleOrder

    fun titleMode(): LiveData<TitleMode> = titleMode

    fun setTitleMode(mode: TitleMode) {
        titleMode.value = mode
    }

    fun isTitleInHeader(): Boolean = titleMode.value == TitleMode.HEADER
}
