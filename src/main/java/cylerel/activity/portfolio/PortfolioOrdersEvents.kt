package cylerel.activity.portfolio

/*
 * One-shot events of the portfolio orders page (PortfolioOrdersViewState): the subscription sets
 * one, the page acts on it once and the subscription clears it.
 */

/** The local (on-device) search mode was switched on. */
class LocalSearchModeSetEvent

/** Extra listeners (the search field) should hear the current state again. */
class ExtraListenerEmitEvent

/** The order filter text changed: the list is filtered again. */
class FilterTextChangedEvent

/** The sort order changed: the list is sorted again. */
class UpdateSortEvent
