/*
 * Shows the changelog groups in a RecyclerView as a flat list of rows, laid out group after group:
 * a header row with the group title, then one row per item. Every position lookup walks the groups
 * from the start, summing each group's rowCount, so empty groups take no rows. getItemViewType
 * picks a header, item or description layout from that walk, and onCreateViewHolder inflates the
 * matching holder. bindItem then looks the position up again to fill it. The list is read on each
 * call, so the adapter must be notified if it changes.
 */
package changelog

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import cylerel.app.R
import cylerel.shared.ui.component.LinkTextView
import cylerel.shared.util.BaseUIUtil
import navigation.AccountNavigator
import localization.ContractStrings
import strings.ResourceStrings
import utils.inflate

class SettingsChangelogAdapter(val changelog: List<ChangelogGroup>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returns the title of the group whose header sits at the position. For example, with
     * rowCounts 2 and 12, position 0 returns the first title and position 2 the second, while
     * position 1 matches no header and throws.
     */
    fun getGroupTitle(desiredPosition: Int): Int {
        var previousGroupsItems = 0
        for (group in changelog) {
            val rowCount = group.rowCount
            // The rowCount check skips an empty group that starts at the same position as the next
            // group.
            if (desiredPosition - previousGroupsItems == 0 && rowCount != 0) {
                return group.title
            }
            previousGroupsItems += rowCount
        }
        throw IllegalArgumentException("Item for $desiredPosition does not exist.")
    }

    fun getItemAt(desiredPosition: Int): ChangelogItem {
        var previousGroupsItems = 0
        for (group in changelog) {
            val rowCount = group.rowCount
            val offset = desiredPosition - previousGroupsItems
            if (offset < rowCount) {
                // Subtracting one skips the group's header row. With rowCounts 2 and 12, position
                // 5 fails the first group (offset 5), then gets offset 3 in the second group and
                // returns its items[2]. This is only reached for non-header positions; at a header
                // the offset is 0.
                return group.items[offset - 1]
            }
            previousGroupsItems += rowCount
        }
        throw IllegalArgumentException("Item for $desiredPosition does not exist.")
    }

    /**
     * A position is a header when it equals the running row total at the start of some group; with
     * rowCounts 2 and 12, positions 0 and 2 are headers.
     */
    fun isHeaderPosition(position: Int): Boolean {
        var previousGroupsItems = 0
        for (group in changelog) {
            if (previousGroupsItems == position) {
                return true
            }
            previousGroupsItems += group.rowCount
        }
        return false
    }

    /**
     * Sums every group's rowCount, so empty groups add nothing; with rowCounts 2 and 12 the total
     * is 14 rows.
     */
    override fun getItemCount(): Int {
        var itemCount = 0
        changelog.forEach {
            itemCount += it.rowCount
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) {
            TYPE_HEADER
        } else {
            // Non-header rows are typed by their item class, and any item that is not a
            // SettingsChangelogItem gets the description layout.
            val item = getItemAt(position)
            if (item is SettingsChangelogItem) {
                TYPE_ITEM
            } else {
                TYPE_DESCRIPTION
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChangelogViewHolder {
        // View types come only from getItemViewType, so the else branch is reached only by an
        // unknown constant.
        return when (viewType) {
            TYPE_HEADER -> {
                HeaderViewHolder(parent)
            }
            TYPE_ITEM -> {
                ItemViewHolder(parent)
            }
            TYPE_DESCRIPTION -> {
                DescriptionViewHolder(parent)
            }
            else -> {
                throw IllegalArgumentException("$viewType does not exist.")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ChangelogViewHolder, position)
    }

    /**
     * The holder's class, chosen from the view type at this position, decides which lookup runs.
     * The casts hold because getItemViewType used the same item class to pick that holder.
     */
    fun bindItem(holder: ChangelogViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bindTitle(getGroupTitle(position))
            }
            is ItemViewHolder -> {
                holder.bindItem(getItemAt(position) as SettingsChangelogItem)
            }
            is DescriptionViewHolder -> {
                holder.bindDescription(getItemAt(position) as DescriptionChangelogItem)
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_DESCRIPTION = 2
    }

    abstract class ChangelogViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflate(layoutId))

    class HeaderViewHolder(parent: ViewGroup) :
        ChangelogViewHolder(parent, R.layout.changelog_header_item) {

        /**
         * The header layout's root must itself be a TextView, since itemView is cast to one
         * directly.
         */
        fun bindTitle(titleId: Int) {
            (itemView as TextView).text = ResourceStrings.getString(titleId)
        }
    }

    class ItemViewHolder(parent: ViewGroup) :
        ChangelogViewHolder(parent, R.layout.changelog_item) {

        val oldTitleView: TextView = itemView.findViewById(R.id.setting_old_title)
        val newTitleView: TextView = itemView.findViewById(R.id.new_title)
        val renamedBadge: TextView = itemView.findViewById(R.id.renamed_badge)
        val movedBadge: TextView = itemView.findViewById(R.id.moved_badge)
        val movedBadgeSingle: TextView = itemView.findViewById(R.id.moved_badge_single)
        val removedBadge: TextView = itemView.findViewById(R.id.removed_badge)
        val addedBadge: TextView = itemView.findViewById(R.id.added_badge)
        val oldMark: View = itemView.findViewById(R.id.old_mark)
        val newMark: View = itemView.findViewById(R.id.new_mark)
        val arrow: View = itemView.findViewById(R.id.arrow)
        val description: LinkTextView = itemView.findViewById(R.id.description)

        /**
         * Every view's visibility is set on each bind, both shown and hidden, because a recycled
         * holder keeps whatever the previous item left.
         */
        fun bindItem(item: SettingsChangelogItem) {
            item.getOldStr()?.let {
                oldTitleView.text = it.getText()
                oldTitleView.visibility = View.VISIBLE
                oldMark.visibility = View.VISIBLE
            } ?: kotlin.run {
                oldTitleView.visibility = View.GONE
                oldMark.visibility = View.GONE
            }
            item.description?.let {
                // The separator is passed as the format argument, so the marker lands wherever the
                // string has its placeholder.
                val textWithHyperlink = Html.fromHtml(ResourceStrings.getFormattedString(it, separator), Html.FROM_HTML_MODE_LEGACY)
                val spannableStringBuilder = SpannableStringBuilder(textWithHyperlink)
                // If the string resource has no placeholder, the separator is never inserted, so
                // the text shows unchanged and without an icon.
                if (textWithHyperlink.contains(separator)) {
                    val drawableMoreVert = AppCompatResources.getDrawable(
                        description.context,
                        R.drawable.more_vert
                    )
                    // If the drawable cannot be loaded, no span is set and the plain X stays in
                    // the text.
                    drawableMoreVert?.apply {
                        setTint(BaseUIUtil.getColorFromAttr(description.context, R.attr.fg_tertiary))
                        val widthHeightRatio =
                            drawableMoreVert.intrinsicHeight.toFloat() / drawableMoreVert.intrinsicWidth
                        // The icon's height is three quarters of the text size, and its width
                        // follows the drawable's aspect ratio. For example, a 40px text size gives
                        // size 30; a drawable 12 wide and 24 high has a ratio of 2, so its bounds
                        // are 15 by 30.
                        val size = description.textSize * 3 / 4
                        setBounds(0, 0, (size / widthHeightRatio).toInt(), size.toInt())
                    }
                    // indexOf finds only the first separator, so any later ones remain as text.
                    val separatorPosition = textWithHyperlink.indexOf(separator)
                    drawableMoreVert?.let {
                        spannableStringBuilder.setSpan(
                            ImageSpan(it, DynamicDrawableSpan.ALIGN_BASELINE),
                            separatorPosition + 1, // Replace the X, keeping the spaces around it
                            separatorPosition + 2,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                description.text = spannableStringBuilder
                // Link clicks open the account screen named by the item's action header; items
                // without an action get a callback that leaves the click unhandled, so the link opens
                // its own URL.
                item.getAction()?.let { action ->
                    description.linkClickUrlCallback({
                        AccountNavigator.navigate(description.context, action.actionHeader)
                        true
                    }, true)
                } ?: description.linkClickUrlCallback({ false }, false)
                description.visibility = View.VISIBLE
            } ?: kotlin.run {
                description.visibility = View.GONE
            }
            item.getNewStr()?.let {
                newTitleView.text = it.getText()
                newTitleView.visibility = View.VISIBLE
                newMark.visibility = View.VISIBLE
            } ?: kotlin.run {
                newTitleView.visibility = View.GONE
                newMark.visibility = View.GONE
            }
            renamedBadge.visibility = if (item.isRenamed) View.VISIBLE else View.GONE
            removedBadge.visibility = if (item.isRemoved) View.VISIBLE else View.GONE
            addedBadge.visibility = if (item.isNew) View.VISIBLE else View.GONE
            // The two moved badges never show together: this one appears only when there is an old
            // title, and the single badge only when there is none.
            movedBadge.visibility =
                if (item.isMoved && item.getOldStr() != null) View.VISIBLE else View.GONE
            movedBadgeSingle.visibility =
                if (item.isMoved && item.getOldStr() == null) View.VISIBLE else View.GONE
            // The arrow needs both titles, so it shows only for items that set both oldStr and
            // newStr.
            arrow.visibility =
                if (item.getOldStr() != null && item.getNewStr() != null) View.VISIBLE else View.GONE
        }

        /**
         * Although it is written after bindItem, this property is set while the holder is
         * constructed, before any bind call reads it.
         */
        val separator = " X "
    }

    class DescriptionViewHolder(parent: ViewGroup) :
        ChangelogViewHolder(parent, R.layout.changelog_description_item) {

        /**
         * Turns the description resource into styled text after ContractStrings replaces the
         * placeholder in it. The flags value 0 is the legacy HTML mode.
         */
        fun bindDescription(item: DescriptionChangelogItem) {
            val text = (itemView as TextView)
            val htmlText = Html.fromHtml(
                ContractStrings.replacePlaceholder(ResourceStrings.getString(item.description), "\${mobileTws}"),
                0
            )
            text.text = htmlText
        }
    }
}
