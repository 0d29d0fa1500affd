/*
 * Holds the views of an order-preview impact row and fills them from OrderPreviewData. The row has
 * a left half and a right half, and each half has an icon section and a count section. bind passes
 * both halves through bindFlagRow, which shows or hides each section and reports whether anything
 * was shown. The row is visible only when at least one section on either side has content. Every
 * extra view given to the constructor then takes the same visibility as the row.
 */
package cylerel.shared.activity.orders;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cylerel.shared.columnchooser.CategoryIcons;
import cylerel.shared.ui.component.ImpactFlagsIcon;

import java.util.List;

import pb.OrderPreviewMessages.ImpactCountItem;
import pb.OrderPreviewMessages.ImpactFlagItem;
import pb.OrderPreviewMessages.OrderPreviewData;

import resources.ViewIds;

public class ImpactFlagsRowHolder {
    public final View row;
    public final View firstSection;
    public final View secondSection;
    public final ImageView firstIcon;
    public final ImageView thirdIcon;
    public final TextView firstText;
    public final TextView secondText;
    public final ImpactFlagsIcon secondFlags;
    public final View thirdSection;
    public final View fourthSection;
    public final TextView thirdText;
    public final ImpactFlagsIcon fourthFlags;
    public final TextView fourthText;
    public final View[] extraViews; // extra views that visibility has to be toggled with the row's visibility

    /**
     * Looks up every view once: first the row, then the sections inside it, then the widgets
     * inside each section. The container must therefore already hold the row layout, or the nested
     * lookups fail.
     */
    public ImpactFlagsRowHolder(View container, View ... extraViews) {
        this.row = container.findViewById(ViewIds.nh);
        this.firstSection = row.findViewById(ViewIds.hh);
        this.firstIcon = firstSection.findViewById(ViewIds.ih);
        this.firstText = firstSection.findViewById(ViewIds.jh);

        this.secondSection = row.findViewById(ViewIds.kh);
        this.secondFlags = secondSection.findViewById(ViewIds.lh);
        this.secondText = secondSection.findViewById(ViewIds.mh);

        this.thirdSection = row.findViewById(ViewIds.ch);
        this.thirdIcon = thirdSection.findViewById(ViewIds.bh);
        this.thirdText = thirdSection.findViewById(ViewIds.dh);

        this.fourthSection = row.findViewById(ViewIds.fh);
        this.fourthFlags = fourthSection.findViewById(ViewIds.eh);
        this.fourthText = fourthSection.findViewById(ViewIds.gh);

        this.extraViews = extraViews;
    }

    public void bind(OrderPreviewData preview) {
        // Starts hidden, so a null or content-less preview collapses the row. Each half is bound
        // in its own statement, so the right half is still refreshed when the left half already
        // has content.
        boolean show = false;

        if (preview != null && preview.hasContent()) {
            show |= bindLeftSection(preview);
            show |= bindRightSection(preview);
        }

        row.setVisibility(show ? View.VISIBLE : View.GONE);

        // The extra views copy the row's final visibility, either VISIBLE or GONE.
        for (View v : extraViews) {
            v.setVisibility(row.getVisibility());
        }
    }

    public final boolean bindRightSection(OrderPreviewData preview) {
        return bindFlagRow(preview.getRightFlags(), preview.getRightCounts(),
                thirdSection, thirdIcon, thirdText,
                fourthSection, fourthFlags, fourthText);
    }

    public final boolean bindFlagRow(List<ImpactFlagItem> flags,
                                     List<ImpactCountItem> counts,
                                     View iconSection,
                                     ImageView iconImage,
                                     TextView iconText,
                                     View countSection,
                                     ImpactFlagsIcon flagsIcon,
                                     TextView countText) {

        ImpactFlagItem
                flagItem = null;
        ImpactCountItem countItem = null;

        // Only a list of one or two entries is used. With one entry the item is that entry; with
        // two it is the second one. Any other size, including an empty list, leaves the item null
        // for isEmptyItem to judge.
        if (flags != null) {
            if (flags.size() == 1) {
                flagItem = flags.get(0);
            } else if (flags.size() == 2) {
                flagItem = flags.get(1);
            }
        }

        if (counts != null) {
            if (counts.size() == 1) {
                countItem = counts.get(0);
            } else if (counts.size() == 2) {
                countItem = counts.get(1);
            }
        }

        boolean flagEmpty = ImpactFlagItem.isEmptyItem(flagItem);
        boolean countEmpty = ImpactCountItem.isEmptyItem(countItem);

        if (!flagEmpty) {
            iconSection.setVisibility(View.VISIBLE);
            iconImage.setImageDrawable(CategoryIcons.getIcon(iconImage.getContext(), flagItem.getIconKey()));
            // The flag text is parsed as HTML and reduced to a plain string. The count text below
            // keeps the Spanned result, so its markup still styles the TextView.
            iconText.setText(Html.fromHtml(flagItem.getText()).toString());
        } else {
            iconSection.setVisibility(View.GONE);
            iconText.setText(null);
        }

        if (!countEmpty) {
            countSection.setVisibility(View.VISIBLE);
            flagsIcon.setCount(countItem.getCount());
            countText.setText(Html.fromHtml(countItem.getText()));
        } else {
            // Hidden sections are also reset: the count becomes an empty string and the texts
            // become null, so a view reused for a later preview shows nothing stale.
            countSection.setVisibility(View.GONE);
            flagsIcon.setCount("");
            countText.setText(null);
        }

        // True when either section is shown. For example, a flag with no count still makes the row
        // visible.
        return !flagEmpty || !countEmpty;
    }

    public final boolean bindLeftSection(OrderPreviewData preview) {
        return bindFlagRow(preview.getLeftFlags(), preview.getLeftCounts(),
                firstSection, firstIcon, firstText,
                secondSection, secondFlags, secondText);
    }
}
