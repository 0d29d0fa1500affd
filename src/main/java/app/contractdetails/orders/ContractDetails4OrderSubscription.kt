/*
 * Builds the contract-details "orders" section, which shows the live orders for one contract and
 * exchange. On construction the section registers itself with the subscription manager of the
 * fragment logic for that fragment's carousel index. When the base section asks for an order
 * holder, the section wraps the rows in a nested table model keyed by the record's contract and
 * exchange. That model supplies the empty-state text, an id and the "cd" source tag. It then hands
 * these, together with the contract details data, to a rows provider that acts as the orders
 * logic.
 */
package app.contractdetails.orders

import app.contract.ConidExchange
import app.orders.AccountLiveOrdersLogic
import control.Record
import contractdetails.ContractDetailsData
import cylerel.activity.contractdetails.ContractDetailsRowsProvider
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import cylerel.app.R
import cylerel.impact.contractdetails3.sections.ContractDetails3Section
import cylerel.shared.activity.base.BaseSubscription
import orderlist.LiveOrderRow
import orderlist.OrderHolder
import strings.ResourceStrings

class ContractDetails4OrderSubscription(
    key: BaseSubscription.SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    cdData: ContractDetailsData
) : ContractDetails3Section<LiveOrderRow?>(key, cdData.record(), cdData) {

    var liveRow: LiveOrderRow? = null

    init {
        // If the fragment has no subscription manager, the safe call yields null and the elvis
        // branch only logs an error; the section is still built but stays unregistered.
        fragLogic.getSubscriptionManager()?.registerSubscription(this, fragLogic.getCarouselIdx())
            ?: also { logger().err(".constructor can't register subscription. CD subscription manager was not found") }
    }

    override fun loggerName(): String = "ContractDetails4OrderSubscription"

    override fun createOrderHolder(
        record: Record,
        rows: List<LiveOrderRow?>?,
        cdData: ContractDetailsData
    ): OrderHolder {
        // The holder is scoped to this record's contract and exchange, so only orders for that
        // contract are listed.
        val exchange: ConidExchange = record.conidExchange()

        return ContractLiveOrdersTableModel(rows, cdData, exchange)
    }

    class ContractLiveOrdersTableModel(
        list: List<LiveOrderRow?>?,
        private val cdData: ContractDetailsData,
        conidExchange: ConidExchange
    ) :
        OrderHolder(conidExchange, list) {

        override fun getModelName(): String = "ContractDetails4OrderSubscription.ContractLiveOrdersTableModel"

        override fun getEmptyMessage(): String = ResourceStrings.getString(R.string.NO_ORDERS)

        /**
         * Sets extra bits on the parent's default id; the same combined value is what createLogic
         * passes to the rows provider.
         */
        override fun getDefaultId(): Long = super.getDefaultId() or 0x1800000L

        fun source(): String = "cd"

        override fun createLogic(
            conidExchange: ConidExchange,
            rows: MutableList<Any?>?,
            filterByActive: Int
        ): AccountLiveOrdersLogic {
            // The model passes itself in two argument positions, and passes its own default id,
            // filter options and the "cd" source, so the provider reads from and reports back to
            // this model.
            return ContractDetailsRowsProvider(
                this,
                this,
                conidExchange,
                this.getDefaultId(),
                rows,
                filterByActive,
                filterOptions(),
                source(),
                this.cdData
            )
        }
    }

}
