/*
 * Exposes a named, keyed row whose expanded state is stored as its inverse, a disabled flag, so
 * setExpanded and isExpanded always mirror each other.
 */
package cylerel.activity.contractdetails4

import cylerel.activity.portfolio.ObreDexBase
import app.table.KeyedTableRow

class KeyedToggleItem(m_name: String, m_tag: String, disabled: Boolean) : ObreDexBase(), KeyedTableRow {
    val name: String = m_name
    private val key: String = m_tag
    /**
     * Stored inverted: true means collapsed. The constructor's disabled argument is copied in by
     * the init block.
     */
    private var disabled: Boolean = false

    override fun getKey(): String {
        return key
    }

    override fun isExpanded(): Boolean {
        return !this.disabled
    }

    /**
     * Every row reports itself visible, whatever its expanded state.
     */
    override fun isVisible(): Boolean {
        return true
    }

    override fun setExpanded(z: Boolean) {
        this.disabled = !z
    }

    init {
        this.disabled = disabled
    }
}
