package cylerel.activity.orders.orderconditions

/*
 * One-shot events of the order conditions screen (OrderConditionsViewState's event fields). The
 * subscription sets a fresh instance; the fragment handles it once and the subscription's
 * matching dismiss call clears the field. Plain classes: two instances are never equal, so every
 * new event makes a new state that the state flow publishes.
 */

/** A condition was to be added while the maximum number of conditions is already there. */
class OrItemState

/** The soft keyboard is to be closed. */
class ConditionErrorState

/** Done was tapped while some condition cells are not filled in. */
class ValidationState

/** Done was tapped while only a "before time" condition could trigger the order. */
class ValidationErrorState

/** The picked date and time are in the past. */
class DateErrorState
