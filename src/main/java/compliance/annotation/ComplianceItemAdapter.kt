/*
 * Shows compliance items as title and subtitle rows in a RecyclerView list, comparing them with
 * ComplianceItemDiffCallback. Each holder looks up its two text views once when created, and
 * binding only sets their text from the item at that position.
 */
package compliance.annotation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import resources.LayoutIds
import resources.ViewIds

import z9.ComplianceItem

internal class ComplianceItemAdapter :
    ListAdapter<ComplianceItem, ComplianceItemAdapter.ItemViewHolder>(
        ComplianceItemDiffCallback
    ) {
    private fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)

        holder.titleView.text = item.title
        holder.subtitleView.text = item.subtitle
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(LayoutIds.compliance_annotation_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * view is kept as a property, but binding uses only the two text views found from it.
     */
    inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(ViewIds.compliance_item_title)
        val subtitleView: TextView = view.findViewById(ViewIds.compliance_item_subtitle)
    }
}
