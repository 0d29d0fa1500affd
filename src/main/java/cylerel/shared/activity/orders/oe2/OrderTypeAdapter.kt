/*
 * Shows order types as list rows, each bound with a description built for the buy or sell side and
 * for a contract text fixed when the adapter is created. onBindViewHolder lets the base adapter
 * bind first, then passes the item, side and contract to the view holder's bind. bind fills shared
 * fields through bindCommon, builds a description for the type, sets it and then calls
 * updateVisibility.
 */
package cylerel.shared.activity.orders.oe2

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import control.OrderSide
import res.StringIds
import strings.ResourceStrings

class OrderTypeAdapter(
    private val m_side: OrderSide,
    private val m_contractDescription: String
) : BaseOrderAdapter<OrderTypeAdapter.OrderTypeViewHolder>() {

    override fun onBindViewHolder(holder: OrderTypeViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Items must be Oe2OrderType; any other item makes this cast throw.
        val orderType = getItem(position) as Oe2OrderType
        holder.bind(orderType, m_side, m_contractDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderTypeViewHolder {
        return OrderTypeViewHolder(parent, this)
    }

    class OrderTypeViewHolder(
        parent: ViewGroup,
        adapter: OrderTypeAdapter
    ) : BaseOrderAdapter.BaseViewHolder(parent, adapter) {

        fun bind(orderType: Oe2OrderType, side: OrderSide, contractDescription: String) {
            bindCommon(orderType)
            // The action text is chosen once per bind from the side and fed into every description
            // format below.
            val actionText = ResourceStrings.getString(if (side.isBuy) StringIds.actionBuy else StringIds.actionSell)
            val description = when (orderType) {
                Oe2OrderType.MARKET -> {
                    val exchangeText = ResourceStrings.getString(if (side.isBuy) StringIds.marketDetailBuy else StringIds.marketDetailSell)
                    val placeholder = "{0}"
                    // Format once with the placeholder to find where the contract description goes, so it can be bolded
                    val idx = ResourceStrings.getString(orderType.descriptionResource, actionText, placeholder, exchangeText).indexOf(placeholder)
                    val text = ResourceStrings.getString(orderType.descriptionResource, actionText, contractDescription, exchangeText)
                    // Uppercasing only the first character keeps the length, so the idx found
                    // above still points at the contract text.
                    val upper = text.replaceFirstChar { it.uppercaseChar() }
                    SpannableString(upper).apply {
                        // Bolds only the contract text: with idx 4 and a three-character
                        // description, the span covers characters 4 to 6.
                        setSpan(StyleSpan(Typeface.BOLD), idx, idx + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                Oe2OrderType.STOP -> {
                    // Stop descriptions take only the action text, so they come back as a plain
                    // String with no bold span.
                    val text = ResourceStrings.getString(orderType.descriptionResource, actionText)
                    text.replaceFirstChar { it.uppercaseChar() }
                }
                Oe2OrderType.LIMIT -> {
                    val placeholder = "{0}"
                    // Same placeholder search as the market branch, with the contract as the
                    // second of two arguments.
                    val idx = ResourceStrings.getString(orderType.descriptionResource, actionText, placeholder).indexOf(placeholder)
                    val text = ResourceStrings.getString(orderType.descriptionResource, actionText, contractDescription)
                    val upper = text.replaceFirstChar { it.uppercaseChar() }
                    SpannableString(upper).apply {
                        setSpan(StyleSpan(Typeface.BOLD), idx, idx + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            descriptionView.text = description
            updateVisibility()
        }
    }
}
