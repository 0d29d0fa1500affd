package utils

/**
 * A two-option selector of the order conditions list (the "<=" / ">=" choice of a condition cell,
 * submit / cancel in the header). The list reports a choice as [SelectorParams].
 */
class OrderConditionsSelector {
    data class SelectorParams(val isFirstOptionSelected: Boolean)
}
