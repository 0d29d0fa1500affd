/*
 * Holds the orders page's state: two flags that change only through whole copies, and four
 * nullable one-shot events that consumers clear in place after handling them.
 */
package cylerel.activity.portfolio

data class PortfolioOrdersViewState(val localSearchMode: Boolean,
                                    val ordersReceived: Boolean,
                                    var localSearchModeSetEvent: LocalSearchModeSetEvent?,
                                    var extraListenerEmitEvent: ExtraListenerEmitEvent?,
                                    var filterTextChangedEvent: FilterTextChangedEvent?,
                                    var updateSortEvent: UpdateSortEvent?)
