/*
 * Abstract table column that holds the row's instrument, in the first fixed column slot with the
 * symbol view as its value view. Its nested cell holder writes a portfolio row's title into the
 * cell and leaves a hook for subclass extras.
 */
package cylerel.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import cylerel.app.R;
import cylerel.shared.ui.table.BaseCellHolder;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

import portfolio.PortfolioRowModel;

import rows.InstrumentRowModel;

import strings.ResourceStrings;

import utils.LogUtils;

public abstract class ContractDetailsColumn extends TableColumn {

    public ContractDetailsColumn(String id, int alignH, int wdpPerCharacter, int ordinal) {
        // Uses the localized INSTRUMENT string as the only header text.
        this(id, alignH, wdpPerCharacter, ordinal, ResourceStrings.get(cylerel.app.R.string.INSTRUMENT));
    }

    public ContractDetailsColumn(String id, int alignH, int wdpPerCharacter, int ordinal, String headerPreset) {
        // The horizontal alignment comes from the caller; the second gravity is always START, and
        // the header array holds just one entry.
        super(id, alignH, Gravity.START, R.id.COLUMN_0, new String[]{headerPreset});
        setOrdinal(ordinal);
        setValueViewId(R.id.SYMBOL);
        setWdpPerCharacter(wdpPerCharacter);
    }

    @Override
    public String getName() {
        return ResourceStrings.get(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getValue(BaseColumnModel model) {
        // Rows that are not instrument rows have no value in this column and return null.
        if (!(model instanceof InstrumentRowModel)) {
            return null;
        }
        InstrumentRowModel row = (InstrumentRowModel) model;
        return row.getInstrument();
    }

    public static class PositionCellHolder extends BaseCellHolder {

        public PositionCellHolder(View view) {
            super(view);
        }

        @Override
        public final void bindRow(BaseColumnModel row) {
            // Other row types are ignored, and portfolio rows without a position are logged and
            // skipped, so no text, color or extras are set for them.
            if (!(row instanceof PortfolioRowModel)) {
                return;
            }
            final PortfolioRowModel m = (PortfolioRowModel) row;
            if (m.getPosition() == null) {
                LogUtils.logError("no position for row: " + row);
                return;
            }
            setText(getRowTitle(m));
            setTextColor(getDefaultTextColor());
            bindRowExtras(m);
        }

        /**
         * Hook for subclasses; the default title is the row's own title.
         */
        public CharSequence getRowTitle(PortfolioRowModel m) {
            return m.getTitle();
        }

        /**
         * Empty hook that runs last in bindRow, after text and color are set.
         */
        public void bindRowExtras(PortfolioRowModel m) {
        }
    }
}
