/*
 * Lets the user reorder the portfolio tabs and show or hide them, then stores the result.
 * fillAdapter builds the rows either fresh from PortfolioPages or from saved keys with their
 * checked states, and wraps them in PortfolioPagesAdapter. onSaveAndExit turns the rows into (key,
 * visible) pairs and appends stored pages that the list lacks. It writes to UserPersistentStorage
 * and broadcasts EDITOR_CLOSED only when that list differs from the stored one. The nested adapter
 * keeps position 0 fixed, and its row holder hides the checkbox for pages whose visibility cannot
 * change.
 */
package cylerel.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import control.ControlFlags
import cylerel.activity.portfolio.PortfolioPages
import cylerel.activity.quotes.edit.BasePageEditActivity2
import cylerel.activity.quotes.edit.ItemMoveCallback
import cylerel.activity.quotes.edit.PageEditAdapter
import cylerel.app.R
import cylerel.shared.activity.configmenu.PageConfigProvider
import cylerel.shared.persistent.UserPersistentStorage
import cylerel.shared.ui.table.Expandable
import java.util.stream.Collectors
import navigation.NavigationAware
import app.obredex.PortfolioPageRow
import utils.LogUtils

class PortfolioPagesEditActivity: BasePageEditActivity2<PortfolioPageRow>(), NavigationAware, PageConfigProvider {

    /**
     * Stays null until fillAdapter runs; onSaveAndExit checks for this.
     */
    private var m_adapter: PortfolioPagesAdapter? = null

    override fun loggerName(): String = "PortfolioPagesEditActivity"
    override fun adapter() = m_adapter
    override fun contentRes(): Int = R.layout.quote_page_edit
    override fun titleResId(): Int = R.string.MANAGE_TABS
    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back
    override fun supportsTheming(): Boolean = true
    /**
     * Always reported as changed, and no save confirmation is needed, so leaving always goes
     * through onSaveAndExit.
     */
    override fun isChanged() = true
    override fun itemMoveCallback() = ItemMoveCallback(adapter())
    override fun needSaveConfirmation() = false
    override fun configItemsPresent() = ControlFlags.configItemsEnabled()
    /**
     * The qualified super call selects the base activity's implementation from among the inherited
     * ones.
     */
    override fun dismissPageConfigurationDialog() = super<BasePageEditActivity2>.dismissPageConfigurationDialog()

    override fun fillAdapter(instance: Bundle?, pref: String?, keys: Array<String>?, checkedInit: BooleanArray?) {
        val rows = ArrayList<PortfolioPageRow>()
        val symbols = ArrayList<String?>()

        // With no saved keys, rows come straight from PortfolioPages, and the key order is
        // recorded as the original order; the restore branch does not record it.
        if (keys == null) {
            PortfolioPages.itemsForManageTabs()
                .map { PortfolioPageRow(it.first!!, it.second) }
                .forEach {
                    rows.add(it)
                    symbols.add(it.key)
                }
            originalOrder(symbols.toTypedArray())
        } else {
            // Keys that PortfolioPages.bySymbol cannot resolve are skipped. The index still comes
            // from keys, so checkedInit must be non-null and at least as long as keys. A checked
            // entry means visible, which is why it is negated into the hidden flag.
            for ((i, s) in keys.withIndex()) {
                val page = PortfolioPages.bySymbol(s) ?: continue
                rows.add(PortfolioPageRow(page, checkedInit!![i].not()))
            }
        }

        m_adapter = PortfolioPagesAdapter(rows, this)
    }

    override fun onSaveAndExit(intent: Intent?) {
        if (m_adapter == null) {
            logger().err(".onSaveAndExit values were not saved. Adapter is not initialized")
        } else {
            val settings = UserPersistentStorage.getInstance()
            if (settings == null) {
                logger().err(".onSaveAndExit values were not saved. Storage is not initialized")
            } else {
                // Each row becomes a pair of page key and visibility, in the order shown on
                // screen.
                val entries = m_adapter!!
                    .items()
                    .stream()
                    .map { Pair(it.key, !it.isHidden()) }
                    .collect(Collectors.toList())
                val allPages = PortfolioPages.userOrderedPages().collect(Collectors.toList())
                // A count mismatch is only logged; saving continues with the pages that storage
                // returned.
                if (allPages.count() != PortfolioPages.values().size) {
                    LogUtils.logError("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
                }
                val symbols = entries.map { it.first }.toSet()
                // Stored pages absent from the edited list are appended at the end with their
                // stored visibility. For example, if the list holds A and B and storage holds A, B
                // and C, the stored result is A, B, C.
                val missingEntries = allPages.filterNot { symbols.contains(it.first.symbol()) }
                val entriesToStore = (entries + missingEntries.map { Pair(it.first.symbol(), it.second) })
                // When nothing changed, storage is left as is and no broadcast is sent.
                if (settings.portfolioPages.collect(Collectors.toList()) != entriesToStore) {
                    settings.setPortfolioPages(entriesToStore.stream())
                    LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(Intent(EDITOR_CLOSED))
                }
            }
        }
        // Runs on every path, including when the adapter or storage is missing.
        finish()
    }

    override fun navigateAway(goTo: Runnable?) {
        // Navigation proceeds at once, with no save or discard prompt.
        goTo?.run()
    }

    class PortfolioPagesAdapter(rows: ArrayList<PortfolioPageRow>, listener: PageEditAdapter.Listener)
        : PageEditAdapter(rows, listener) {

        override fun onRowBound(position: Int, viewHolder: EditRowHolder) {
            // Do nothing
        }

        override fun onBindViewHolder(holder: EditRowHolder, position: Int) {
            holder.bindItem(rowAt(position) as PortfolioPageRow)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): EditRowHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return PageRowViewHolder(v, listener())
        }

        /**
         * Position 0 is never a drop target: a drag from 3 to 0 lands at 1.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // a row is never moved to position 0
            val to = if (toPosition == 0) 1 else toPosition
            super.onItemMove(fromPosition, to)
        }

        inner class PageRowViewHolder(v: View, listener: PageEditAdapter.Listener?) : PageEditAdapter.EditRowHolder(v, listener) {

            private val text: TextView = v.findViewById(R.id.row_text)
            private val checkBox: CheckBox = v.findViewById(R.id.check_id)

            override fun bindItem(rowItem: Expandable) {
                bindRow(rowItem as PortfolioPageRow)
            }

            override fun onItemClick(rowItem: Expandable?) {
                toggleChecked(rowItem as PortfolioPageRow)
            }

            override fun isSelectable(rowItem: Expandable?): Boolean {
                return checkSelectable(rowItem as PortfolioPageRow?)
            }

            private fun bindRow(rowItem: PortfolioPageRow) {
                super.bindItem(rowItem)
                text.text = rowItem.title
                // The checked state is set only when visibility can change. Otherwise the checkbox
                // becomes INVISIBLE, which keeps its layout space so row text stays aligned.
                if (rowItem.canChangeVisibility()) {
                    checkBox.isChecked = !rowItem.isHidden()
                }
                checkBox.visibility = if (rowItem.canChangeVisibility()) View.VISIBLE else View.INVISIBLE
            }

            private fun toggleChecked(rowItem: PortfolioPageRow) {
                // The base click handling runs first, and then the checkbox flips to show the new
                // state.
                super.onItemClick(rowItem)
                checkBox.toggle()
            }

            private fun checkSelectable(rowItem: PortfolioPageRow?): Boolean {
                // Pages that cannot change position cannot be selected; a null row defers to the
                // base rule.
                if (rowItem != null && !rowItem.canChangePosition()) {
                    return false
                }
                return super.isSelectable(rowItem)
            }
        }

    }

    companion object {

        /**
         * Action of the local broadcast sent after changed tab settings are stored.
         */
        const val EDITOR_CLOSED = "PortfolioPagesEditorClosed"

        fun createIntent(ctx: Context): Intent {
            return Intent(ctx, PortfolioPagesEditActivity::class.java)
        }

        /**
         * JvmStatic lets Java callers use PortfolioPagesEditActivity.createStartIntent(context)
         * without going through Companion.
         */
        @JvmStatic
        fun createStartIntent(context: Context): Intent {
            return createIntent(context)
        }
    }
}
