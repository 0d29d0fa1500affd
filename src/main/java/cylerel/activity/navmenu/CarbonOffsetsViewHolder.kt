package cylerel.activity.navmenu

import android.view.LayoutInflater
import android.view.ViewGroup
import app.broker.AppServices
import android.content.Intent
import cylerel.shared.ui.SelectionAdapter

/**
 * The carbon offsets row of the Impact menu: a basic Impact row whose tap opens the carbon offsets
 * screen.
 */
class CarbonOffsetsViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup,
    adapter: SelectionAdapter<*, *>
) : NavMenuItemsAdapter.BasicImpactViewHolder(inflater, parent, adapter) {

    override fun onClick() {
        val context = itemView.context
        context.startActivity(Intent(context, AppServices.getRouter().carbonOffsetsActivity()))
    }
}
