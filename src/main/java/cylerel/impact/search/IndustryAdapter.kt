package cylerel.impact.search

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cylerel.shared.ui.SelectionAdapter
import cylerel.shared.util.BaseUIUtil

/**
 * The industry filter of the contract search: a row of industry chips of which at most one is
 * selected. Tapping a chip selects it; tapping the selected chip clears the selection, unless
 * minSelected is 1 (the swap search always keeps one industry: its "similar to" entry or another).
 * The listener hears the changes the user makes by tapping; selectCode/clearSelection/setItems
 * (the screen restoring a state) change the selection silently.
 */
class IndustryAdapter(private val m_context: Context, private val m_minSelected: Int) :
    SelectionAdapter<IndustryAdapter.IndustryItem, SelectionAdapter.SelectionViewHolder>(0, 0, false) {

    /** An industry: its code (what the server is asked for), the name shown and its icon's name. */
    class IndustryItem(private val m_code: String, private val m_displayName: String, private val m_iconName: String?) {
        fun code(): String = m_code

        fun displayName(): String = m_displayName

        fun iconName(): String? = m_iconName

        override fun equals(other: Any?): Boolean = other is IndustryItem && other.m_code == m_code

        override fun hashCode(): Int = m_code.hashCode()

        override fun toString(): String = "$m_code:$m_displayName"
    }

    fun interface OnSelectionChangeListener {
        fun onSelectionChange(adapter: SelectionAdapter<*, *>, selected: IntArray, deselected: IntArray)
    }

    private val m_items = ArrayList<IndustryItem>()
    private var m_listener: OnSelectionChangeListener? = null

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener?) {
        m_listener = listener
    }

    fun setItems(items: List<IndustryItem>) {
        val selected = selectedItem()
        m_items.clear()
        m_items.addAll(items)
        // keeps the selected industry selected when it is still listed
        setSelectedPosition(if (selected == null) -1 else m_items.indexOf(selected))
    }

    override fun getItem(position: Int): IndustryItem = m_items[position]

    override fun getItemCount(): Int = m_items.size

    fun selectedItem(): IndustryItem? = selectedItem

    fun selectedPositions(): IntArray = selectedPositions

    /** Selects the industry of that code; nothing is selected when none has it. */
    fun selectCode(code: String?) {
        setSelectedPosition(m_items.indexOfFirst { it.code() == code })
    }

    fun clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION)
    }

    private fun userSelects(position: Int) {
        val before = selectedPositions
        setSelectedPosition(position)
        val after = selectedPositions
        m_listener?.onSelectionChange(this, after.filter { it !in before }.toIntArray(), before.filter { it !in after }.toIntArray())
    }

    /** The chips run in one horizontal row (unless the list was given another layout manager). */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(m_context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val chip = TextView(m_context)
        val padH = BaseUIUtil.convertDpToPx(12)
        val padV = BaseUIUtil.convertDpToPx(6)
        chip.setPadding(padH, padV, padH, padV)
        chip.gravity = Gravity.CENTER
        chip.isSingleLine = true
        chip.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val holder = SelectionAdapter.SelectionViewHolder(chip, this)
        chip.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                if (isSelected(position)) {
                    if (m_minSelected == 0) {
                        userSelects(RecyclerView.NO_POSITION)
                    }
                } else {
                    userSelects(position)
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = m_items[position]
        val chip = holder.itemView as TextView
        chip.text = item.displayName()
        val iconName = item.iconName()
        val icon = if (iconName.isNullOrEmpty()) 0 else m_context.resources.getIdentifier(iconName, "drawable", m_context.packageName)
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        bindSelection(holder as SelectionAdapter.SelectionViewHolder, position)
    }
}
