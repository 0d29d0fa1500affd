package trades

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import cylerel.shared.persistent.AppSettings

/**
 * The sort of the trades list. refresh() selects and emits the sort last chosen (kept in the
 * settings) unless one is selected already; select() is the user's choice from the sort sheet,
 * which is kept and emitted. The list is sorted by the selection.
 */
class TradesSortViewModel : ViewModel() {

    class SortSelection(val sortMethod: TradeSortMethod)

    private val sort = MutableLiveData<SortSelection>()

    /** The sort the list is sorted by; null until refreshed or picked. */
    var selection: SortSelection? = null
        private set

    fun observe(owner: LifecycleOwner, observer: Observer<SortSelection>) {
        sort.observe(owner, observer)
    }

    fun refresh() {
        val current = selection ?: SortSelection(TradeSortMethod.byId(AppSettings.INSTANCE.lastTradeSortId))
        selection = current
        sort.value = current
    }

    fun select(method: TradeSortMethod) {
        AppSettings.INSTANCE.setLastTradeSortId(method.id)
        val picked = SortSelection(method)
        selection = picked
        sort.value = picked
    }
}
