package trades

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import cylerel.shared.persistent.AppSettings

/**
 * The sort of the trades list. refresh() emits the sort last chosen (kept in the settings) so the
 * screen can show its name; select() is the user's choice from the sort sheet, which is kept and
 * emitted as the selection the list is sorted by.
 */
class TradesSortViewModel : ViewModel() {

    class SortSelection(val sortMethod: TradeSortMethod)

    private val sort = MutableLiveData<SortSelection>()

    /** The sort the user picked on this screen; null until one is picked. */
    var selection: SortSelection? = null
        private set

    fun observe(owner: LifecycleOwner, observer: Observer<SortSelection>) {
        sort.observe(owner, observer)
    }

    fun refresh() {
        sort.value = selection ?: SortSelection(TradeSortMethod.byId(AppSettings.INSTANCE.lastTradeSortId))
    }

    fun select(method: TradeSortMethod) {
        AppSettings.INSTANCE.setLastTradeSortId(method.id)
        val picked = SortSelection(method)
        selection = picked
        sort.value = picked
    }
}
