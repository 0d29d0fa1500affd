/*
 * Abstract selection-aware RecyclerView adapter over the record list of a recurring-investment
 * portfolio. Item count, item lookup and positions all read the portfolio's list on each call
 * rather than keeping a copy. Binding applies the selection state, then the holder's bindPosition.
 * That sets the change arrow, the change text and color, and the ext-pos text, then hands the
 * record to the subclass's bindRecord. updateFromRecord maps a record to its index and redraws
 * just that item.
 */
package cylerel.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import control.Record;

import cylerel.activity.tradelaunchpad.TradeLaunchText;
import cylerel.app.R;
import cylerel.shared.ui.SelectionAdapter;
import cylerel.shared.ui.component.TriangleDrawable;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import util.StringUtils;

public abstract class PortfolioRecordAdapter extends SelectionAdapter {
    public final RecurringInvestmentPortfolioBase portfolio;
    public final LayoutInflater inflater;

    public PortfolioRecordAdapter(RecurringInvestmentPortfolioBase recurringInvestmentPortfolioBase, Context layoutInflater) {
        super(0, 0);
        this.portfolio = recurringInvestmentPortfolioBase;
        // The Context argument supplies the inflater through the layout inflater system service.
        this.inflater = (LayoutInflater) layoutInflater.getSystemService("layout_inflater");
    }

    @Override
    public int getItemPosition(Object obj) {
        // Returns -1 when the object is a Record not in the list; any other type throws on the
        // cast.
        return indexOfRecord((Record) obj);
    }

    @Override
    public int getItemCount() {
        return this.portfolio.getRecordList().size();
    }

    @Override
    public Record getItem(int position) {
        return (Record) this.portfolio.getRecordList().get(position);
    }

    public int indexOfRecord(Record record) {
        // Uses the list's equals-based indexOf, so the first equal record wins.
        return this.portfolio.getRecordList().indexOf(record);
    }

    public void bindHolder(ObreDexHolder obreDexHolder, int position) {
        // Selection state is bound before contents. Then the record is read from the list again by
        // position.
        super.bindSelectionState(obreDexHolder, position);
        obreDexHolder.bindPosition((Record) this.portfolio.getRecordList().get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((ObreDexHolder) viewHolder, position);
    }

    /**
     * Records absent from the list are ignored; for duplicates, only the first equal position is
     * redrawn.
     */
    public void updateFromRecord(Record record) {
        int iIndexOfRecord = indexOfRecord(record);
        if (iIndexOfRecord != -1) {
            notifyItemChanged(iIndexOfRecord);
        }
    }

    public static abstract class ObreDexHolder extends SelectionAdapter.SelectionViewHolder {
        public final View arrowView;
        public final TriangleDrawable arrowDrawable;
        public final TextView symbolView;
        public final TextView changeView;
        public final int positiveColor;
        public final int negativeColor;
        public final int transparentColor;
        public final TextView extPosHolder;

        /**
         * Subclass hook that bindPosition calls last, after the shared views are set.
         */
        public abstract void bindRecord(Record record);

        /**
         * The arrow view is optional, while the symbol and change views are looked up without null
         * checks.
         */
        public ObreDexHolder(View view, SelectionAdapter selectionAdapter) {
            super(view, selectionAdapter);
            View arrow = view.findViewById(R.id.arrow);
            this.arrowView = arrow;
            TriangleDrawable triangleDrawable = new TriangleDrawable();
            this.arrowDrawable = triangleDrawable;
            // The arrow view is optional. It starts INVISIBLE, which keeps its layout space
            // until bindPosition shows it.
            if (arrow != null) {
                arrow.setBackground(triangleDrawable);
                arrow.setVisibility(View.INVISIBLE);
            }
            this.symbolView = (TextView) view.findViewById(R.id.symbol);
            this.changeView = (TextView) view.findViewById(R.id.change);
            // Both colors are resolved from the theme once per holder.
            this.positiveColor = BaseUIUtil.getAttrColor(view.getContext(), R.attr.positive);
            this.negativeColor = BaseUIUtil.getAttrColor(view.getContext(), R.attr.negative);
            this.transparentColor = ResourceStrings.getColor(R.color.transparent_black);
            this.extPosHolder = (TextView) view.findViewById(R.id.ext_pos_holder);
        }

        public String getTradeLaunchText(Record record) {
            return TradeLaunchText.buildText(record);
        }

        public void bindPosition(Record record) {
            // The arrow shows only when the change text is non-empty. A negative change points it
            // south in the negative color. Anything else, including zero or unparsed text, points
            // it north in the positive color. invalidateSelf makes the background drawable redraw
            // after its color or direction changes.
            boolean negative = BaseUIUtil.isNegative(record.getChangeText());
            View view = this.arrowView;
            if (view != null) {
                BaseUIUtil.setVisible(view, StringUtils.isNotEmpty(record.getChangeText()));
                if (negative) {
                    this.arrowDrawable.setColor(this.negativeColor);
                    this.arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
                } else {
                    this.arrowDrawable.setColor(this.positiveColor);
                    this.arrowDrawable.setDirection(TriangleDrawable.Direction.NORTH);
                }
                this.arrowDrawable.invalidateSelf();
            }
            this.changeView.setText(getTradeLaunchText(record));
            // The text color comes from both the change value and the change text, resolved
            // against the item view's context.
            this.changeView.setTextColor(BaseUIUtil.getChangeColor(record.getChangeValue(), record.getChangeText(), this.itemView.getContext()));
            BaseUIUtil.setTextOrHide(this.extPosHolder, record.getExtPosText());
            bindRecord(record);
        }
    }
}
