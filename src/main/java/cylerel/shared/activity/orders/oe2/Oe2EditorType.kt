package cylerel.shared.activity.orders.oe2

/**
 * The order-ticket fields that open in the editor sheet (Oe2EditorBottomSheetDialog), one per
 * editor of the ticket.
 */
enum class Oe2EditorType {
    ACCOUNT,
    QUANTITY,
    AMOUNT,
    ORDER_TYPE,
    LIMIT_PRICE,
    STOP_PRICE,
    TIF,
    MARKET_HOURS
}
