/*
 * setItems flattens the trades into one ordered row list, and the RecyclerView callbacks read that
 * list by position: the row type picks the layout, and binding fills the views by type. An empty
 * row list still reports one item, bound as nothing, so the placeholder layout shows. attachTo
 * must come before setItems for the scroll to the top to happen.
 */
package cylerel.activity.trades.unlimited

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cylerel.app.R
import cylerel.shared.ui.table.TableLayout
import cylerel.shared.util.BaseUIUtil
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import ws.services.AggTradeDataService.AggTradeData

/**
 * The unlimited trades list: the trades grouped by account (a header per account when there are
 * several), then by day, newest first (a header per day with the day's net amount), each trade as
 * a row (symbol and description, side size @ price, net amount). Until the first trades arrive,
 * and when there are none, one placeholder row (fakeRowLayout) is shown. itemLayout is the trade
 * row's saved column layout; its layout id tags the row views.
 */
class UnlimitedTradesAdapter(
    private val fragment: Fragment,
    @LayoutRes private val rowLayout: Int,
    @LayoutRes private val fakeRowLayout: Int,
    @LayoutRes private val headerLayout: Int,
    private val itemLayout: TableLayout?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rebuilt from scratch on each setItems call, with headers and trades in display order.
     */
    private val m_rows = ArrayList<UnlimitedTradesRow>()
    private var m_recyclerView: RecyclerView? = null

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /** Remembers the list, so a new set of trades scrolls it back to the newest. */
    fun attachTo(recyclerView: RecyclerView) {
        m_recyclerView = recyclerView
    }

    fun setItems(trades: List<AggTradeData>) {
        m_rows.clear()
        // groupBy keeps each account's trades in input order; toSortedMap then orders the accounts
        // by id, ascending.
        val byAccount = trades.groupBy { it.m_accountId }
        for ((account, accountTrades) in byAccount.toSortedMap()) {
            // A single account gets no account header; with accounts B and A, the rows start with
            // the A header.
            if (byAccount.size > 1) {
                m_rows.add(UnlimitedTradesRow.AccountHeaderRow(account))
            }
            // Reset for each account, so a day shared by two accounts gets a header under each
            // account.
            var dayHeader: UnlimitedTradesRow.DateHeaderRow? = null
            for (trade in accountTrades.sortedByDescending { it.m_tradeTime }) {
                val day = startOfDay(trade.m_tradeTime)
                // Trades run newest first, so trades of one day are adjacent. For example, 15:00
                // and 09:00 on one day plus 18:00 the day before give: header, two trades, header,
                // one trade.
                if (dayHeader == null || dayHeader.date != day) {
                    dayHeader = UnlimitedTradesRow.DateHeaderRow(day)
                    m_rows.add(dayHeader)
                }
                // Skipping NaN keeps one unknown amount from turning the whole day's total into
                // NaN.
                if (!trade.m_netAmount.isNaN()) {
                    dayHeader.amount += trade.m_netAmount
                }
                m_rows.add(UnlimitedTradesRow.TradeRow(trade))
            }
        }
        notifyDataSetChanged()
        // Runs after the notify, so the list scrolls within the new rows; it does nothing without
        // attachTo.
        m_recyclerView?.scrollToPosition(0)
    }

    /**
     * The single item stands for the placeholder when there are no rows.
     */
    override fun getItemCount(): Int = if (m_rows.isEmpty()) 1 else m_rows.size

    /**
     * FAKE_ROW is -1, so it cannot clash with a row type ordinal.
     */
    override fun getItemViewType(position: Int): Int =
        if (m_rows.isEmpty()) FAKE_ROW else m_rows[position].getRowType().ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            FAKE_ROW -> fakeRowLayout
            UnlimitedTradesRow.Type.TRADE.ordinal -> rowLayout
            else -> headerLayout
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Only trade rows are tagged with the saved layout id; headers and the placeholder stay
        // untagged.
        if (viewType == UnlimitedTradesRow.Type.TRADE.ordinal && itemLayout != null) {
            view.tag = itemLayout.layoutId()
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (m_rows.isEmpty()) {
            return
        }
        val view = holder.itemView
        when (val row = m_rows[position]) {
            is UnlimitedTradesRow.AccountHeaderRow -> setText(view, R.id.title, row.account)
            is UnlimitedTradesRow.DateHeaderRow -> {
                setText(view, R.id.title, DateFormat.getDateInstance(DateFormat.MEDIUM).format(row.date))
                val amount = formatNumber(row.amount)
                setText(view, R.id.value, amount)
                view.findViewById<TextView?>(R.id.value)?.setTextColor(BaseUIUtil.getColorForValue(amount, view.context))
            }
            is UnlimitedTradesRow.TradeRow -> {
                val trade = row.trade
                setText(view, R.id.symbol, trade.m_symbol)
                setText(view, R.id.description, trade.m_description)
                setText(view, R.id.text, "${trade.m_side} ${formatNumber(trade.m_size)} @ ${formatNumber(trade.m_price)}")
                setText(view, R.id.time, DateFormat.getTimeInstance(DateFormat.SHORT).format(trade.m_tradeTime))
                // A NaN amount shows as empty text rather than a formatted NaN.
                val amount = if (trade.m_netAmount.isNaN()) "" else formatNumber(trade.m_netAmount)
                setText(view, R.id.value, amount)
                view.findViewById<TextView?>(R.id.value)?.setTextColor(BaseUIUtil.getColorForValue(amount, view.context))
            }
        }
    }

    /**
     * Uses default-locale grouping and at most four fraction digits: in an English locale,
     * 1234.56789 becomes 1,234.5679.
     */
    private fun formatNumber(value: Double): String = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 4 }.format(value)

    private fun setText(view: View, id: Int, text: CharSequence?) {
        view.findViewById<TextView?>(id)?.text = text
    }

    /**
     * Truncates to midnight in the default time zone, so trades from one calendar day map to equal
     * Dates, as the day grouping needs.
     */
    private fun startOfDay(time: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    private companion object {
        const val FAKE_ROW = -1
    }
}
