/*
 * Shows compliance detail rows as header and value pairs in a RecyclerView list, comparing items
 * with ComplianceDetailDiffCallback. onCreateViewHolder inflates the row and the holder caches its
 * three views, and onBindViewHolder fills them for the item at that position.
 */
package compliance.annotation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import resources.LayoutIds
import res.StringIds
import resources.ViewIds

import strings.ResourceStrings

import z9.ComplianceDetailItem

internal class ComplianceDetailAdapter :
    ListAdapter<ComplianceDetailItem, ComplianceDetailAdapter.DetailViewHolder>(
        ComplianceDetailDiffCallback
    ) {
    private fun bindItem(holder: DetailViewHolder, position: Int) {
        val item = getItem(position)
        // Only the final row hides its container; with three items, position 2 gets GONE and
        // positions 0 and 1 get VISIBLE. Both branches are set because holders are reused, so a
        // holder that last showed the final row would otherwise keep GONE.
        val isLaststt = itemCount - 1 == position
        holder.container.visibility = if (isLaststt) View.GONE else View.VISIBLE
        holder.headerView.text = item.header
        // A null value shows the string from compliance_detail_empty_value instead of leaving the
        // field blank.
        if (item.value != null) {
            holder.valueView.text = item.value
        } else {
            holder.valueView.text = ResourceStrings.getString(StringIds.compliance_detail_empty_value)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(
                LayoutIds.compliance_annotation_detail_item,
                parent,
                false
            )

        return DetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {
        bindItem(holder, position)
    }

    inner class DetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerView: TextView = view.findViewById(ViewIds.compliance_detail_header)
        val valueView: TextView = view.findViewById(ViewIds.compliance_detail_value)
        val container: View = view.findViewById(ViewIds.compliance_detail_container)
    }
}
