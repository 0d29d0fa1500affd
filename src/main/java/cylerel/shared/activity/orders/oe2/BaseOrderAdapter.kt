package cylerel.shared.activity.orders.oe2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cylerel.app.R

/**
 * Base of the order ticket editor's option lists (OrderTypeAdapter, TifAdapter): one row per option with
 * its icon, title and, when the subclass sets one, a description.
 */
abstract class BaseOrderAdapter<VH : BaseOrderAdapter.BaseViewHolder> : RecyclerView.Adapter<VH>() {

    /** The options listed, in order. */
    var items: List<OrderOption> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun getItem(position: Int): OrderOption = items[position]

    override fun getItemCount(): Int = items.size

    /** The row carries its option (for the row's click handling); subclasses bind the content. */
    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.tag = getItem(position)
    }

    open class BaseViewHolder(parent: ViewGroup, adapter: BaseOrderAdapter<*>) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.oe2_option_row, parent, false)) {

        private val iconView: ImageView = itemView.findViewById(R.id.oe2_option_icon)
        private val titleView: TextView = itemView.findViewById(R.id.oe2_option_title)
        val descriptionView: TextView = itemView.findViewById(R.id.oe2_option_description)

        /** Icon and title of the option; the description is cleared for the subclass to fill. */
        fun bindCommon(option: OrderOption) {
            titleView.text = option.title
            iconView.setImageResource(option.getIconResource(itemView.context))
            descriptionView.text = null
        }

        /** The description line shows only when it has text. */
        fun updateVisibility() {
            descriptionView.visibility = if (descriptionView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
