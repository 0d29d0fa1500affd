package cylerel.shared.activity.orders.oe2

import cylerel.app.R
import strings.ResourceStrings

/**
 * The order types the order ticket's editor offers (the impact ticket decorates its type field by
 * them), with their titles, descriptions and icons as OrderTypeAdapter lists them.
 */
enum class Oe2OrderType(
    private val m_titleResource: Int,
    override val descriptionResource: Int,
    override val iconResource: Int
) : OrderOption {
    MARKET(R.string.oe2MarketTitle, R.string.oe2MarketDescription, R.color.oe2MarketIcon),
    STOP(R.string.oe2StopTitle, R.string.oe2StopDescription, R.color.oe2StopIcon),
    LIMIT(R.string.oe2LimitTitle, R.string.oe2LimitDescription, R.color.oe2LimitIcon);

    override val title: String
        get() = ResourceStrings.getString(m_titleResource)
}
