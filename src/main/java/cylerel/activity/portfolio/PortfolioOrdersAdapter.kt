/*
 * Drives the portfolio orders table by filtering and sorting live order rows according to a sort
 * type chosen by the user. The current sort type starts from the persisted config and changes only
 * through setSortType, which re-runs sorting. SortingModel reads that type each time it is asked,
 * both to name the order fields the chosen comparator needs and to build that comparator. sortRows
 * hands the rows and the model to OrderMessageUtils.sortOrderRows. Every comparator falls back to
 * the BaseComparator order for header rows, for non-order rows and for ties.
 */
package cylerel.activity.portfolio

import android.content.Context
import control.OrderSide
import fields.AccountFields
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.orders.OrderMessageUtils
import cylerel.app.R
import cylerel.shared.orders.PortfolioOrdersSortType
import cylerel.shared.orders.PortfolioOrdersSortType.*
import cylerel.shared.persistent.PersistentConfig
import tableconfig.TableConfig
import java.util.function.Predicate
import orderlist.LiveOrderRow
import orderlist.OrderHolder
import orderlist.OrderListAdapter
import sorting.BaseComparator
import sorting.TableSortingModel
import util.StringUtils
import model.TableRow

/**
 * Portfolio orders table adapter.
 *
 * Sorts orders following user's settings (see [PersistentConfig.portfolioOrdersSortType]).
 */
class PortfolioOrdersAdapter(context: ActivityFeatures, model: OrderHolder, val listener: LocalSearchListener)
    : OrderListAdapter(context, model, R.layout.portfolio_order_row, TableConfig.defaultConfig()) {

    /**
     * Loaded once from PersistentConfig when the adapter is built; the shown setSortType only
     * updates this field and never writes the choice back to the config.
     */
    var currentSortType: PortfolioOrdersSortType = PersistentConfig.instance.portfolioOrdersSortType

    /**
     * Sorts represented by [PortfolioOrdersSortType].
     */
    class SortingModel(context: Context?, val adapter: PortfolioOrdersAdapter)
        : OrderSortModel(context, adapter) {

        /**
         * Adds the tags of the fields the selected comparator reads on top of the base set, for
         * example the order status field for ORDER_STATUS; MOST_RECENT adds nothing.
         */
        override fun requiredTags(): MutableSet<Any>? {
            val requiredTags = super.requiredTags().toMutableSet()

            when(adapter.sortType) {
                ORDER_STATUS -> requiredTags.add(AccountFields.ORDER_STATUS.tag())
                BUYS_SELLS, SELLS_BUYS -> requiredTags.add(AccountFields.SIDE.tag())
                ALPHABETICAL_SYMBOL, ALPHABETICAL_SYMBOL_REVERSED -> {
                    requiredTags.add(AccountFields.SYMBOL.tag())
                    requiredTags.add(AccountFields.CONTRACT_DESCRIPTION.tag())
                    requiredTags.add(AccountFields.COMBO_DESCRIPTION.tag())
                    requiredTags.add(AccountFields.SECURITY_TYPE.tag())
                    requiredTags.add(AccountFields.EXPIRY.tag())
                    requiredTags.add(AccountFields.EXCHANGE.tag())
                }
                else -> {}
            }
            return requiredTags
        }

        /**
         * The when has no else branch, so a new PortfolioOrdersSortType constant will not compile
         * until it is mapped here; MOST_RECENT uses the plain base ordering.
         */
        override fun createSorter(): BaseComparator {
            return when(adapter.sortType) {
                BUYS_SELLS -> BuysFirstComparator()
                SELLS_BUYS -> SellsFirstComparator()
                MOST_RECENT -> BaseSymbolComparator()
                ALPHABETICAL_SYMBOL -> AlphabeticalSymbolComparator(true)
                ALPHABETICAL_SYMBOL_REVERSED -> AlphabeticalSymbolComparator(false)
                ORDER_STATUS -> OrderStatusComparator()
            }
        }
    }

    /**
     * Runs after the currentSortType initializer because it is declared later, so setup already
     * sees the persisted sort type.
     */
    init {
        initAdapter()
    }

    override fun applyFilter() {
        // Clearing first means a search predicate from an earlier pass is dropped once local
        // search mode is off.
        setRowFilter(null)
        if (listener.isLocalSearchModeEnabled()) {
            // The predicate reads the listener's search text on every test, so each filter pass
            // uses the current text.
            setRowFilter(Predicate<LiveOrderRow> { matchesLocalSearch(this, it) })
        }
        super.applyFilter()
    }

    override fun isGroupingEnabled(): Boolean {
        return false
    }

    /**
     * Replaces sortedRows with a new list sorted by the comparator from the current sorting model;
     * getRows is assumed to hold only LiveOrderRow entries.
     */
    override fun sortRows() {
        val rows = getRows() as List<LiveOrderRow>
        val sortModel = sortingModel as OrderSortModel
        sortedRows = OrderMessageUtils.sortOrderRows(rows, sortModel)
    }

    override fun createTableModel(context: Context?): TableSortingModel {
        return SortingModel(context, this)
    }

    /**
     * Returns true only when the type actually changed and sorting was re-applied; passing the
     * current type does nothing and returns false.
     */
    fun setSortType(sortType: PortfolioOrdersSortType): Boolean {
        if (sortType != currentSortType) {
            currentSortType = sortType
            applySorting()
            return true
        }
        return false
    }

    /**
     * Private alias that the nested SortingModel can read, because Kotlin nested classes may
     * access private members of the outer class.
     */
    private val sortType: PortfolioOrdersSortType
        get() = currentSortType

    /**
     * compare is not overridden here, so this class gives the inherited BaseComparator order,
     * which is the MOST_RECENT sort and the fallback for every subclass.
     */
    open class BaseSymbolComparator: BaseComparator() {

        fun asOrderRow(row: TableRow): LiveOrderRow {
            return (row as LiveOrderRow)
        }

        /**
         * Both rows must be non-header LiveOrderRow instances before any order field is read;
         * otherwise the caller uses the base order.
         */
        fun bothOrderRows(o1: TableRow, o2: TableRow): Boolean {
            return !o1.isHeader() && !o2.isHeader() && o1 is LiveOrderRow && o2 is LiveOrderRow
        }
    }

    abstract class SideComparator: BaseSymbolComparator() {

        /**
         * Rows whose side is buy or sell come before all other sides. Between a buy and a sell,
         * compareSides decides. Equal sides, missing side codes, or two non-buy/sell sides use the
         * base order, so a buy against any other side gives -1 in both subclasses.
         */
        override fun compare(o1: TableRow, o2: TableRow): Int {
            if (!bothOrderRows(o1, o2)) {
                return super.compare(o1, o2)
            }

            val o1Side = asOrderRow(o1).sideCode()
            val o2Side = asOrderRow(o2).sideCode()

            if (o1Side == null || o2Side == null) {
                return super.compare(o1, o2)
            }

            val side1 = OrderSide.fromCode(o1Side)
            val side2 = OrderSide.fromCode(o2Side)

            if (side1 == side2 || !isBuyOrSell(side1) && !isBuyOrSell(side2)) {
                return super.compare(o1, o2)
            }

            if (isBuyOrSell(side1) && isBuyOrSell(side2)) {
                return compareSides(side1, side2)
            }

            // At this point exactly one of the two sides is buy or sell, and that row sorts first.
            return if (isBuyOrSell(side1)) -1 else 1
        }

        fun isBuyOrSell(side: OrderSide): Boolean {
            return side.isBuy() || side.isSell()
        }

        abstract fun compareSides(side1: OrderSide, side2: OrderSide): Int
    }

    class BuysFirstComparator: SideComparator() {
        /**
         * Called only when the two sides differ and both are buy or sell, so the buy side sorts
         * first.
         */
        override fun compareSides(side1: OrderSide, side2: OrderSide) = if (side1.isBuy()) -1 else 1
    }

    class SellsFirstComparator: SideComparator() {
        /**
         * Same contract as BuysFirstComparator, with the sell side first.
         */
        override fun compareSides(side1: OrderSide, side2: OrderSide) = if (side1.isSell()) -1 else 1
    }

    class AlphabeticalSymbolComparator(val ascending: Boolean): BaseSymbolComparator() {

        override fun compare(o1: TableRow, o2: TableRow): Int {
            return if (!bothOrderRows(o1, o2)) {
                super.compare(o1, o2)
            } else {
                // A descending sort swaps the operands, so "B" against "A" gives a positive value
                // when ascending and a negative one when descending. Ties still use the base order
                // on the original operands.
                val theA = if (ascending) o1 else o2
                val theB = if (ascending) o2 else o1

                // String.compareTo is case-sensitive, so uppercase text sorts before lowercase
                // text.
                val diff = OrderMessageUtils.getOrderText(asOrderRow(theA))
                    .compareTo(OrderMessageUtils.getOrderText(asOrderRow(theB)))

                if (diff == 0) {
                    super.compare(o1, o2)
                } else {
                    diff
                }
            }
        }

        /**
         * Two instances are equal when they sort in the same direction, which matches hashCode.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AlphabeticalSymbolComparator

            if (ascending != other.ascending) return false

            return true
        }

        override fun hashCode(): Int {
            return ascending.hashCode()
        }
    }

    class OrderStatusComparator: BaseSymbolComparator() {
        /**
         * A lower rank sorts first, so Filled (1) against Inactive (2) gives -1. Equal ranks fall
         * back to the base order.
         */
        override fun compare(o1: TableRow, o2: TableRow): Int {
            return if (!bothOrderRows(o1, o2)) {
                super.compare(o1, o2)
            } else {
                val status1 = statusRank(asOrderRow(o1).orderStatus())
                val status2 = statusRank(asOrderRow(o2).orderStatus())
                if (StringUtils.areEqual(status1, status2)) {
                    super.compare(o1, o2)
                } else {
                    if (status1 > status2) 1 else -1
                }
            }
        }

        /**
         * Groups working states as 0, then Filled as 1 and Inactive as 2; any other status,
         * including null, ranks 3 and sorts last.
         */
        fun statusRank(status: String?): Int {
            return when(status) {
                "Submitted", "PreSubmitted", "PendingSubmit" -> 0
                "Filled" -> 1
                "Inactive" -> 2
                else -> 3
            }
        }

    }

    /**
     * Supplies the search text and the on/off state that applyFilter and matchesLocalSearch read.
     */
    interface LocalSearchListener {
        fun currentLocalSearchText(): String
        fun isLocalSearchModeEnabled(): Boolean
    }

    companion object {

        /**
         * Empty search text or an always-shown row matches. Otherwise the text is split on single
         * spaces and the row matches if any non-empty word is a case-insensitive prefix of the
         * whole order text. For example, "ab xy" matches "XYZ Jun" through "xy", but "jun" does
         * not match "XYZ Jun".
         */
        private fun matchesLocalSearch(adapter: PortfolioOrdersAdapter, row: LiveOrderRow): Boolean {
            val searchText = adapter.listener.currentLocalSearchText()
            if (searchText.isEmpty()) {
                return true
            }
            if (row.isAlwaysShown()) {
                return true
            }

            val orderText = OrderMessageUtils.getOrderText(row)
            return searchText.split(" ").any { !it.isNullOrEmpty() && orderText.startsWith(it, ignoreCase = true)}
        }
    }
}
