/*
 * Decides for a DiffUtil-driven list whether two trade page counter columns are the same item and
 * whether their contents match. A counter and a separator column never match, and any other
 * subtype pair is always treated as different.
 */
package cylerel.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

object TradePageCounterColumnDiff : DiffUtil.ItemCallback<TradePageCounterColumn>() {

    override fun areContentsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        return when {
            oldItem is CounterColumn && newItem is CounterColumn -> {
                oldItem == newItem
            }
            oldItem is SeparatorColumn && newItem is SeparatorColumn -> {
                oldItem == newItem
            }
            else -> false
        }
    }

    /**
     * Two columns are the same item only if their getColumnId values match and then, depending on
     * the subtype, their content() or getId() values also match.
     */
    override fun areItemsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        if (oldItem.getColumnId() != newItem.getColumnId()) {
            return false
        }
        return when {
            oldItem is CounterColumn && newItem is CounterColumn -> {
                oldItem.content() == newItem.content()
            }
            oldItem is SeparatorColumn && newItem is SeparatorColumn -> {
                oldItem.getId() == newItem.getId()
            }
            else -> false
        }
    }
}
