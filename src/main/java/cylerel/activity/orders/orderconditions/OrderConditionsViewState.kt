/*
 * Bundles the order conditions screen state: a contract id, the item list, several display flags
 * and a set of nullable event fields. Only the list and the event fields are var, so only these
 * can be reassigned on an existing instance; the others change only through copy().
 */
package cylerel.activity.orders.orderconditions

data class OrderConditionsViewState(
val contractConidEx: String,
val hasConditionCells: Boolean,
var list: List<Any>,
val useListAnimations: Boolean,
val isModifyMode: Boolean,
val startedWithEmptyList: Boolean,
val isScreenReadyToDisplay: Boolean,
var attemptToAddConditionOverMaxLimitEvent: OrItemState?,
var showPriceTriggerSelectorEvent: PriceTriggerMethodInfo?,
var showDatePickerEvent: ConditionDateRef?,
var showTimePickerEvent: ConditionTimeParams?,
var showContractSearchEvent: ConditionTypeData?,
var showDiscardConditionDialogEvent: ConditionItemHolder?,
var closeSoftKeyboardEvent: ConditionErrorState?,
var showNotAllCellsFilledErrorEvent: ValidationState?,
var showStandaloneLteTimeConditionErrorEvent: ValidationErrorState?,
var showSelectedDateTimeOccurInThePastErrorEvent: DateErrorState?
)
