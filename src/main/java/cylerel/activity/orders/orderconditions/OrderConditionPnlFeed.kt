/*
 * Feeds daily PnL and the base currency into a set of condition cells. Adding the first cell
 * subscribes to portfolio totals, and removing the last one unsubscribes. Each totals update is
 * stored and, on the UI thread, copied into every tracked cell, after which the list listener is
 * notified. The base currency is requested while it has not yet loaded and is written into each
 * cell's unit string.
 */
package cylerel.activity.orders.orderconditions

import control.Control
import currencies.AvailableCurrenciesDataManager
import cylerel.activity.portfolio.PortfolioTotalsManager
import cylerel.shared.app.BaseTwsPlatform
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.PortfolioPosition2
import utils.LogUtils

class OrderConditionPnlFeed(
    private val listener: ConditionListUpdateListener,
    private val selectedAccountOrAllocId: String
) : ConditionCellObserver, PortfolioTotalsManager.PortfolioTotalsListener {

    private var subscribed = false
    private val cellRefs = mutableSetOf<ConditionItemRef>()
    private var partitionData: PortfolioPosition2? = null
    private var baseCurrencyLoaded: Boolean = false

    /**
     * subscribed is set even when the account check fails, so ensureSubscribed does not retry
     * until unsubscribe clears it.
     */
    private fun subscribeTotals() {
        val selectedAccount = Control.getInstance().selectedAccount

        // Totals are only listened to when the selected account is the one in use
        if (selectedAccountOrAllocId == selectedAccount?.id) {
            PortfolioTotalsManager.addListener(this, PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS)
        }

        subscribed = true
    }

    override fun unsubscribe() {
        PortfolioTotalsManager.removeListener(this)
        subscribed = false
    }

    /**
     * Once subscribed, a new cell is seeded from the last stored partition data, and stays null if
     * none has arrived. Its unit string is set to the current base currency, or empty if none is
     * known. These fields are changed in place, while the other paths copy the item.
     */
    override fun onConditionCellAdded(conditionCellRef: ConditionItemRef) {
        if (subscribed) {
            (conditionCellRef.item as ConditionCellItem).marketDataParam.also { md ->
                md.dailyPnl = partitionData?.let { PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(it).orEmpty() }
                md.dailyPnlPercent = partitionData?.let { PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(it).orEmpty() }
            }
        }
        (conditionCellRef.item as ConditionCellItem).marketDataParam.also { md ->
            md.marketDataUnitString = AvailableCurrenciesDataManager.getBaseCurrency().orEmpty()
        }

        // The cell must be added before ensureSubscribed, which does nothing while cellRefs is
        // empty.
        cellRefs.add(conditionCellRef)
        ensureSubscribed()
        // True while the base currency has not loaded; success and error both set it, so later
        // adds skip the request.
        if (baseCurrencyLoaded?.not() == true) {
            AvailableCurrenciesDataManager.subscribeBaseCurrency(object : AvailableCurrenciesDataManager.AvailableCurrencyCallback<String> {
                override fun onSuccess(currencyList: MutableList<String>?) {
                    applyBaseCurrency(currencyList)
                }

                override fun onError(message: String?) {
                    baseCurrencyLoaded = true
                    LogUtils.logError("Failed to get base currency.")
                }

                private fun applyBaseCurrency(currencyList: MutableList<String>?) {

                    // Reads the currency from the manager, not from currencyList, and swaps each
                    // tracked ref's item for a copy that carries it.
                    cellRefs.forEach { ref ->
                        (ref.item as ConditionCellItem).let { item ->
                            ref.item = item.copy(
                                marketDataParam = item.marketDataParam.copy(marketDataUnitString = AvailableCurrenciesDataManager.getBaseCurrency().orEmpty())
                            )

                        }
                    }
                    listener.onListUpdated()
                    baseCurrencyLoaded = true
                }
            })
        }
    }

    /**
     * The visibility value is unused; updatePnlCells checks the manager's visibility itself.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        BaseTwsPlatform.runOnUiThread {
            updatePnlCells()
        }
    }

    /**
     * Matches by item id, so every ref with that id goes; emptying the set drops the totals
     * subscription.
     */
    override fun onItemRemoved(item: ConditionCellItem) {
        cellRefs.removeIf { it.item.id == item.id }
        if (cellRefs.isEmpty() && subscribed) {
            unsubscribe()
        }
    }

    override fun ensureSubscribed() {
        if (cellRefs.isNotEmpty() && !subscribed) {
            subscribeTotals()
        }
    }

    /**
     * Storing the data on the UI thread keeps it on the same thread that updatePnlCells reads it
     * from.
     */
    override fun onTotalsUpdated(partition: Partition) {
        BaseTwsPlatform.runOnUiThread {
            partitionData = partition.position()
            updatePnlCells()
        }
    }

    private fun updatePnlCells() {
        // A null visibility counts as hidden, so nothing is updated.
        if (PortfolioTotalsManager.isVisible() != true) return

        val data = partitionData ?: return

        // Missing values become empty strings here, unlike a new cell added before any data
        // arrives, which keeps null.
        val unformatted = PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(data) ?: ""
        val percent = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(data) ?: ""

        cellRefs.forEach { ref ->
            (ref.item as ConditionCellItem).let { item ->
                ref.item = item.copy(
                    marketDataParam = item.marketDataParam.copy(dailyPnl = unformatted, dailyPnlPercent = percent)
                )

            }
        }
        // Called once after every cell has been replaced, so a single refresh covers the whole
        // update.
        listener.onListUpdated()
    }
}
