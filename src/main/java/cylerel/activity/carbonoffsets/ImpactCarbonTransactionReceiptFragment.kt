/*
 * Shows a read-only receipt for one carbon-offset transaction, built from two JSON strings passed
 * as fragment arguments. onCreateViewGuarded parses the transaction and the carbon library. It
 * picks a short or full header depending on whether the transaction's category is found in the
 * library, then fills a label/value table row by row through addRow. The transaction status code
 * drives the title styling, the status icon and the icon's tint. The fragment holds no live data:
 * its subscription is the shared null subscription and its create hook does nothing.
 */
package cylerel.activity.carbonoffsets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import control.Control

import cylerel.activity.base.BaseActivity
import cylerel.activity.base.SharedBaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.ActivityState
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.columnchooser.CategoryIcons
import cylerel.shared.valredex.TransactionStatus
import cylerel.shared.util.BaseUIUtil

import textstyle.TextStyling

import strings.ResourceStrings

import util.StringUtils

import carbonmodels.CarbonOffsetModels

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

class ImpactCarbonTransactionReceiptFragment : SharedBaseFragment<BaseSubscription>() {
    /**
     * Inflates the row without attaching it (attachToRoot false) and then adds it explicitly, so
     * rows appear in the order addRow is called.
     */
    private fun addRow(label: String, value: String?, layout: LinearLayout, inflater: LayoutInflater) {
        val rowView = inflater.inflate(R.layout.impact_carbon_transaction_data_row, layout, false)
        rowView.findViewById<TextView>(R.id.ct_label).setText(label)
        rowView.findViewById<TextView>(R.id.ct_value).setText(value)
        layout.addView(rowView)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainView = inflater.inflate(R.layout.impact_carbon_transaction_receipt, container, false)
        // Both arguments are required; a missing key throws here through the !! instead of
        // producing a partial receipt.
        val transactionDataJson = requireArguments().getString("impact.carbon.transaction.receipt.data")!!
        val libraryJson =
            requireArguments().getString("impact.carbon.transaction.receipt.library")!!

        val data = CarbonOffsetModels.TransactionData(transactionDataJson)
        val library = CarbonOffsetModels.CarbonLibrary(libraryJson)
        // This lookup is null when the transaction's category is absent from the library, and that
        // null selects the short header below.
        val category = library.categories[data.category]
        // If fromCode returns null, the !! throws and no view is built.
        val status = TransactionStatus.fromCode(data.status)!!
        // The lowercased status name is inserted into the title and is also passed to styleTitle
        // together with the status colour.
        val categoryStatusText = status.displayName.lowercase(Locale.getDefault())
        val titleString = ResourceStrings.getStringWithArgs(
            R.string.CARBON_OFFSET_TRANSACTION_RECEIPT_OTHER_CATEGORY_TITLE,
            data.tons, categoryStatusText
        )
        val titleStyled = TextStyling
            .styleTitle(requireContext(), titleString!!, categoryStatusText, status.iconColor)

        // The "OTHER" category or an unknown category shows only the title, with the icon and both
        // description lines hidden.
        if (data.category == "OTHER" || category == null) {
            mainView.findViewById<TextView>(R.id.ct_title).setText(titleStyled)
            mainView.findViewById<ImageView>(R.id.ct_category_icon).setVisibility(View.GONE)
            mainView.findViewById<TextView>(R.id.ct_description_1).setVisibility(View.GONE)
            mainView.findViewById<TextView>(R.id.ct_description_2).setVisibility(View.GONE)
        } else {
            val categoryName = ResourceStrings.getString(category.labelRes!!)
            // Both BigDecimals are built from the values' string forms, so the division works on
            // the numbers as they print.
            val transactionQuantity = BigDecimal(data.tons.toString())
            val categoryRatio = BigDecimal(category.ratio.toString())
            // The multiplier is tons divided by the category ratio to 3 decimals with HALF_DOWN.
            // For example, 5 tons with ratio 2 gives 2.500, which toBigInteger below shows as 2
            // because it drops the fraction. A zero ratio makes divide throw ArithmeticException.
            val categoryMultiplier = transactionQuantity.divide(categoryRatio, 3, RoundingMode.HALF_DOWN)

            mainView.findViewById<TextView>(R.id.ct_title).setText(titleStyled)

            val img = mainView.findViewById<ImageView>(R.id.ct_category_icon)
            val icon = CategoryIcons.getIcon(img.context, data.category)
            // When no icon is found for the category, the image view is hidden rather than left as
            // an empty slot.
            if (icon != null) img.setImageDrawable(icon)
            else img.setVisibility(View.GONE)

            // In right-to-left layouts the multiplier comes before the name as "(2x) Name";
            // otherwise the text reads "Name (x2)".
            mainView.findViewById<TextView>(R.id.ct_description_1).setText(
                if (BaseUIUtil.isRtl())
                    "(" + categoryMultiplier.toBigInteger() + "x) " + categoryName
                else
                    categoryName + " (x" + categoryMultiplier.toBigInteger() + ")"
            )
            mainView.findViewById<TextView>(R.id.ct_description_2).setText(
                ResourceStrings.getStringWithArgs(
                    R.string.AMOUNT_WITH_CURRENCY_AND_TONS,
                    data.currency,
                    data.tons
                )
            )
        }

        // This is called only for its side effect; the returned subscription is not used here.
        getOrCreateSubscription()
        val statusIcon = mainView.findViewById<ImageView>(R.id.ct_status_icon)
        statusIcon.setImageResource(status.iconResource)
        statusIcon.setColorFilter(
            BaseUIUtil.colorFilterFor(statusIcon, status.iconColor)
        )

        // The container is looked up as nullable, but the !! in the first addRow throws if the
        // layout lacks it.
        val orderData = mainView.findViewById<LinearLayout?>(R.id.ct_data_table)
        // The account cell comes from the currently selected account, not from the transaction
        // JSON; with no selected account the value passed is null.
        addRow(
            ResourceStrings.getString(R.string.ACCOUNT),
            Control.instance().selectedAccount()?.getAccountId(),
            orderData!!,
            inflater
        )
        // The date and time rows format the same data.date with the shared formatters from the
        // companion.
        addRow(ResourceStrings.getString(R.string.DATE), DATE_FORMAT.format(data.date), orderData, inflater)
        addRow(ResourceStrings.getString(R.string.TIME), TIME_FORMAT.format(data.date), orderData, inflater)
        addRow(
            ResourceStrings.getString(R.string.PRICE_PER_TON),
            StringUtils.formatAmount(data.pricePerTon),
            orderData,
            inflater
        )
        // The tonnage is formatted first and then wrapped in the X_TONS string.
        addRow(
            ResourceStrings.getString(R.string.AMOUNT),
            ResourceStrings.getStringWithArgs(R.string.X_TONS, StringUtils.formatAmount(data.tons.toString())),
            orderData,
            inflater
        )
        addRow(ResourceStrings.getString(R.string.FEE), StringUtils.formatAmount(data.fee), orderData, inflater)
        addRow(
            ResourceStrings.getString(R.string.TOTAL_COST),
            StringUtils.formatAmount(data.total),
            orderData,
            inflater
        )

        return mainView
    }

    override fun activitySupportsWideScreen(): Boolean {
        return false
    }

    override fun activityStateMask(): ActivityState? {
        // The state mask comes from a hosting BaseActivity; any other host, or no host, yields
        // null.
        return if (this.activity is BaseActivity<*>) {
            (this.activity as BaseActivity<*>).states()
        } else null
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun notifyRootContainerIfNeeded() {
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun loggerName(): String {
        return "ImpactCarbonTransactionReceiptFragment"
    }

    companion object {
        /**
         * These formatters are shared by every instance and use the default locale captured when
         * the companion is first initialised.
         */
        private val DATE_FORMAT = SimpleDateFormat("MMM dd, yyyy")
        private val TIME_FORMAT = SimpleDateFormat("h:mm a")
    }
}
