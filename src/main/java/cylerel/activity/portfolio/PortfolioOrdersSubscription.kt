/*
 * Keeps a state flow of the orders page's view state on top of a live orders subscription. While
 * subscribed, refreshRunnable listens to the table model and recomputes ordersReceived from its
 * load state. UI actions emit one-shot events by copying the state, and the UI clears each event
 * by nulling its field on the current value. Either persisted toggle is followed by a reset of the
 * status filter, which resubscribes when the filter was not the default.
 */
package cylerel.activity.portfolio

import app.orders.AccountLiveOrdersLogic
import app.orders.LiveOrdersLogic
import cylerel.activity.base.ActivityFeatures
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.persistent.AppSettings
import cylerel.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import orders.LiveOrderStatusFilterFlagType
import app.contract.ConidExchange
import app.valredex.LiveOrdersSubscription

class PortfolioOrdersSubscription(conidExchange: ConidExchange?, key: SubscriptionKey) :
    LiveOrdersSubscription(conidExchange, key) {
    /**
     * Returns the object the flow currently holds, so the clear methods below write directly into
     * that value.
     */
    val viewState: PortfolioOrdersViewState
        get() = viewStateFlow.value

    /**
     * Starts with search mode off, no orders received and no pending events.
     */
    private val viewStateFlow =
        MutableStateFlow(
            PortfolioOrdersViewState(
                false,
                false,
                null,
                null,
                null,
                null,
            )
        )

    /**
     * A single stored instance, so the listener removed from the table model is the same object
     * that was added.
     */
    val refreshRunnable = Runnable { refreshState(this@PortfolioOrdersSubscription) }

    fun getViewStateFlow(): Flow<PortfolioOrdersViewState> {
        return viewStateFlow
    }

    /**
     * Replaces the state with a copy, so collectors get a new value that carries both the mode and
     * a fresh event.
     */
    fun setLocalSearchMode(localSearchMode: Boolean) {
        viewStateFlow.value = viewStateFlow.value.copy(
            localSearchModeSetEvent = LocalSearchModeSetEvent(),
            localSearchMode = localSearchMode
        )
    }

    fun clearLocalSearchModeSetEvent() {
        // Mutates the held value in place, so the flow emits nothing. Later reads and the next
        // copy see null, which keeps a consumed event out of later states.
        viewState.localSearchModeSetEvent = null
    }

    /**
     * Removes the listener before the base unbinding runs, in addition to the removal in
     * onUnsubscribe.
     */
    override fun onFragmentUnbound(features: ActivityFeatures?) {
        tableModel.removeListener(refreshRunnable)
        super.onFragmentUnbound(features)
    }

    fun emitFilterTextChangedEvent() {
        viewStateFlow.value = viewStateFlow.value.copy(
            filterTextChangedEvent = FilterTextChangedEvent()
        )
    }

    fun clearFilterTextChangedEvent() {
        viewState.filterTextChangedEvent = null
    }

    fun toggleOrdersReceivedFlag() {
        // With no settings instance the write is skipped, but the filter reset still runs.
        val settings: AppSettings? = UserPersistentStorage.instance
        if (settings != null) {
            settings.setDebug(!settings.isWifiOnlyEnabled)
        }
        resetStatusFilter()
    }

    fun toggleSecondPersistedFlag() {
        val settings: AppSettings? = UserPersistentStorage.instance
        if (settings != null) {
            settings.setSoundEnabled(!settings.isAutoStart)
        }
        resetStatusFilter()
    }

    fun emitUpdateSortEvent() {
        viewStateFlow.value = viewStateFlow.value.copy(
            updateSortEvent = UpdateSortEvent()
        )
    }

    fun clearUpdateSortEvent() {
        viewState.updateSortEvent = null
    }

    /**
     * The listener is attached after the base subscribe and detached after the base unsubscribe.
     */
    public override fun onSubscribe() {
        super.onSubscribe()
        tableModel.addListener(refreshRunnable)
    }

    public override fun onUnsubscribe() {
        super.onUnsubscribe()
        tableModel.removeListener(refreshRunnable)
    }

    fun clearExtraListenerEmitEvent() {
        viewState.extraListenerEmitEvent = null
    }

    // Restores the default status filter and restarts the subscription when another one is set
    fun resetStatusFilter() {
        // If the filter holds a non-default flag, it is set to the default and the subscription
        // restarts. If it is already the default, nothing happens. The cast requires the table
        // model's logic to be an AccountLiveOrdersLogic.
        if ((getTableModel().getLogic() as AccountLiveOrdersLogic).statusFlag != LiveOrderStatusFilterFlagType.defaultType()) {
            val logic: LiveOrdersLogic? = getTableModel().getLogic() as AccountLiveOrdersLogic?
            logic?.setStatusFlag(LiveOrderStatusFilterFlagType.defaultType())
            resubscribe()
        }
    }

    companion object {
        /**
         * ordersReceived is true only when the table model is loaded and the logic is not loading;
         * for example, loaded but still loading gives false. Each run also attaches a new
         * ExtraListenerEmitEvent.
         */
        private fun refreshState(portfolioOrdersSubscription: PortfolioOrdersSubscription) {
            portfolioOrdersSubscription.viewStateFlow.value = portfolioOrdersSubscription.viewStateFlow.value.copy(
                ordersReceived = portfolioOrdersSubscription.tableModel.isLoaded() && !((portfolioOrdersSubscription.tableModel.getLogic() as AccountLiveOrdersLogic).isLoading),
                extraListenerEmitEvent = ExtraListenerEmitEvent()
            )
        }
    }
}
