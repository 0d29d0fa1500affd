package compliance.annotation

import androidx.recyclerview.widget.DiffUtil

import z9.ComplianceDetailItem
import z9.ComplianceItem

/** Table rows are the same row when their titles match. */
internal object ComplianceItemDiffCallback : DiffUtil.ItemCallback<ComplianceItem>() {
    override fun areItemsTheSame(oldItem: ComplianceItem, newItem: ComplianceItem) = oldItem.title == newItem.title
    override fun areContentsTheSame(oldItem: ComplianceItem, newItem: ComplianceItem) = oldItem == newItem
}

/** Timeline entries are the same entry when their headers match. */
internal object ComplianceDetailDiffCallback : DiffUtil.ItemCallback<ComplianceDetailItem>() {
    override fun areItemsTheSame(oldItem: ComplianceDetailItem, newItem: ComplianceDetailItem) = oldItem.header == newItem.header
    override fun areContentsTheSame(oldItem: ComplianceDetailItem, newItem: ComplianceDetailItem) = oldItem == newItem
}
