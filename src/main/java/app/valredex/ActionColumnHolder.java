/*
 * Text cell holder for the action column. After the standard bind it recolors the text with the
 * live order row's color, using the context of the row's parent view.
 */
package app.valredex;

import android.view.View;
import android.widget.TextView;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

/**
 * Action column holder.
 */
public class ActionColumnHolder extends OrderFieldBase.TextHolder {

    public ActionColumnHolder(ActionColumn column, View view, int row_type, int tv_id, final View rowParentView) {
        column.super(view, row_type, tv_id);
        rootView = rowParentView;
    }

    @Override
    public void bind(final int rowPosition, final BaseColumnModel model) {
        super.bind(rowPosition, model);

        // Models that are not live order rows keep whatever color the base bind left.
        if (model instanceof LiveOrderRow) {
            LiveOrderRow row = (LiveOrderRow) model;
            TextView textView = this.textView();
            textView.setTextColor(row.getTextColor(rootView.getContext()));
        }
    }

    public final View rootView;
}
