/*
 * A table row wrapping a portfolio page: the page symbol is its key, and a mutable hidden flag
 * drives expansion.
 */
package app.obredex

import app.table.KeyedTableRow
import cylerel.activity.portfolio.PortfolioPages
import cylerel.activity.portfolio.ObreDexBase

class PortfolioPageRow(
    val page: PortfolioPages,
    var hidden: Boolean
) : ObreDexBase(), KeyedTableRow {

    val title: String
        get() = page.title()

    override fun getKey(): String = page.symbol()

    /**
     * A page whose visibility cannot change always reports not expanded, even when hidden is
     * false.
     */
    override fun isExpanded(): Boolean = canChangeVisibility() && !hidden

    override fun setExpanded(expanded: Boolean) {
        // Writes hidden without checking canChangeVisibility.
        hidden = !expanded
    }

    override fun isHidden(): Boolean = hidden

    fun canChangeVisibility(): Boolean = page.visibilityCanBeChanged()

    fun canChangePosition(): Boolean = page.positionCanBeChanged()
}
