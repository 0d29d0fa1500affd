package cylerel.shared.selectcontract

/**
 * Where the contract search goes once a contract is chosen (passed by name in the extra
 * "cylerel.selectcontract.redirect_target"); DEFAULT hands the contract back to the caller.
 */
enum class RedirectTarget {
    DEFAULT,
    ORDER_EDIT,
    BOOK_TRADER,
    TAX_OPTIMIZER;

    companion object {
        /** The target of that name; DEFAULT for none or an unknown name. */
        fun fromName(name: String?): RedirectTarget = values().firstOrNull { it.name == name } ?: DEFAULT

        fun fromString(name: String?): RedirectTarget = fromName(name)

        fun isDefault(target: RedirectTarget?): Boolean = target == null || target == DEFAULT

        /** A screen other than the caller opens the chosen contract (any target but DEFAULT). */
        fun canHandle(target: RedirectTarget?): Boolean = !isDefault(target)
    }
}
