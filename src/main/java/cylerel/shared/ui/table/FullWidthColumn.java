package cylerel.shared.ui.table;

import android.view.View;

import cylerel.shared.util.BaseUIUtil;

import model.TableRow;

import resources.ViewIds;

/*
* full width column with no actual left column contents
*/
public class FullWidthColumn extends TableColumn  {
    /**
     * Widens the left panel to the full display width. These rows carry no data, so bindView does
     * nothing.
     */
    @Override
    public RowHolder createViewHolder(View convertView) {
        // fill the entire screen width
        int fullWidth = BaseUIUtil.getDisplayMetrics(convertView.getContext()).widthPixels;
        View left = convertView.findViewById(ViewIds.leftPanel);
        // A row without a left panel keeps its layout, and the holder is then built with null.
        if (left != null) {
            left.getLayoutParams().width = fullWidth;
        }
        return new RowHolder(left) {
            @Override
            public void bindView(TableRow item) {

            }
        };
    }
}
