/*
 * Immutable snapshot of the OCA orders and whether they differ from the saved state.
 */
package app.orders.oca

import orders.OrderGroupMember

data class OneCancelsAnotherViewState(val orders: List<OrderGroupMember>, val isModified: Boolean)
