package cylerel.shared.activity.orders

import control.Record
import res.StringIds
import strings.ResourceStrings
import util.StringUtils

class BuyingPowerSummary(
    var useAltText: Boolean,
    var defaultText: String? = "",
    var altText: String? = "",
    var amount: String? = null,
    var flagged: Boolean? = false
) {
    /**
     * Both texts are empty and there is no amount, so getText() returns "".
     */
    constructor(useAltText: Boolean) : this(useAltText, "")

    val buyingPowerLabel: String = ResourceStrings.getString(StringIds.buying_power_default)

    /** The account's buying power as the server sent it: the default text. */
    var buyingPower: String?
        get() = defaultText
        set(value) { defaultText = value }

    /** The account's available funds: the alt text. */
    var availableFunds: String?
        get() = altText
        set(value) { altText = value }

    /** The funds do not cover the order: the figure is flagged. */
    var fundsWarning: Boolean?
        get() = flagged
        set(value) { flagged = value }

    /** The currency of the figures (cash currency of the account), null while unknown. */
    var currency: String? = null

    /** The account's flag from the buying power reply (e.g. a margin warning), null while unknown. */
    var accountFlag: Boolean? = null

    fun getText(): String? = if (useAltText) altText else defaultText

    /**
     * An empty amount or "-" means there is no figure, so the formatted text goes under the
     * default or alt title. Otherwise the title follows the sign: amount "-120.50" in USD gives
     * the negative title and "-120.50 USD".
     */
    fun buildLabelAndValue(rec: Record): Pair<String, String?> {
        var title = ResourceStrings.getString(if (useAltText) StringIds.alt_title else StringIds.default_title)
        val amount = amount
        val value =
            if (StringUtils.isNullOrEmpty(amount) || StringUtils.areEqual(amount, "-")) {
                OrderUtils.formatBuyingPower(getText(), buyingPowerLabel)
            } else {
                title = ResourceStrings.getString(if ((amount?.startsWith("-") == true)) StringIds.negative_amount_title else StringIds.positive_amount_title);
                "$amount ${rec.getCurrency()}"
            }
        return title to value
    }

}
