/*
 * An order row that, on top of the base binding, shows the record's symbol together with an
 * exchange that accounts for overnight trading.
 */
package cylerel.activity.orders

import android.app.Activity
import android.view.View
import android.widget.TextView

import app.valredex.ContractDetailsHolder

import control.Record

import cylerel.app.R
import cylerel.shared.activity.orders.OrderRowBase
import cylerel.shared.util.BaseUIUtil

class OrderSymbolRow(activity: Activity, root: View, clickListener: View.OnClickListener, adjustFlagsWidthAndHeight: Boolean, record: Record) : OrderRowBase(activity, root, clickListener, adjustFlagsWidthAndHeight, record) {
    /**
     * Looked up once, at construction, from the row's root view.
     */
    private val symbolView = root.findViewById<TextView>(R.id.symbol)

    override fun bindRecord(rec: Record?) {
        super.bindRecord(rec)
        // A null record leaves the symbol text unchanged here.
        rec?.let {
            val symbol = ContractDetailsHolder.symbolOf(it)
            val exchange = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(symbolView.context, it)
            // The formatted text combines the symbol with the exchange that BaseUIUtil derives
            // from the view's context and the record.
            symbolView.text = BaseUIUtil.formatSymbolAndExchange(symbol, exchange)
        }
    }
}
