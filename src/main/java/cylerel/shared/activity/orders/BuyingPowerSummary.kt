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
