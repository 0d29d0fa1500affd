package utils

/**
 * The value input of an order condition cell. The conditions list reports each edit as
 * [InputCellParams]: the text typed and whether the cell shows its "not filled" error.
 */
class OrderConditionsInputCell {
    data class InputCellParams(val value: String, val showError: Boolean)
}
