package cylerel.activity.ibkey.debitcard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cylerel.activity.navmenu.NavMenuGeneralItem
import cylerel.activity.navmenu.NavMenuItem
import cylerel.app.R
import cylerel.shared.ui.BindingAdapter
import cylerel.shared.ui.SelectionAdapter

/** The debit card rows (IB Key debit card). */
object DebitCardAdapter {

    /**
     * A debit card row: the card's title and its image, kept in the retained BitmapFragment under the
     * entry's key (the card id).
     */
    open class DebitCardItemBase(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*, *>,
        private val bitmapFragment: BitmapFragment
    ) : BindingAdapter.BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_basic_impact, parent, false), adapter
    ) {
        private val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        private val caption: TextView = itemView.findViewById(R.id.captionTextView)

        override fun bind(item: NavMenuItem?) {
            val data = (item as? NavMenuGeneralItem)?.data() ?: return
            caption.text = data.title()
            val bitmap = data.key()?.let { bitmapFragment.get(it) }
            if (bitmap != null) {
                icon.setImageBitmap(bitmap)
            } else {
                data.iconRes()?.let { icon.setImageResource(it) }
            }
        }
    }
}
