/*
 * Position column with an option-exercise control. getColumnIds always requests the position field
 * and adds underlying and exercise fields according to feature flags. createViewHolder builds a
 * HidingPositionCell for the no-argument placeholder column or a PositionCell bound to rawValue,
 * and when an exercise icon exists it wires the click area to open option exercise for the row's
 * record while that icon is visible. On each format the cell reads the position and passes
 * isExercisable and the exercise info to setDetailVisibility, which only the hiding cell
 * implements.
 */
package cylerel.shared.ui.table;

import android.view.View;

import columnmeta.ColumnMeta;

import control.ContractInfo;
import control.Control;
import control.Record;

import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.OptionExerciseUtil;

import java.util.ArrayList;
import java.util.List;

import fields.FieldIds;

import model.BaseRecordModel;
import model.TableRow;

import resources.DimenIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class PositionColumn extends MarketDataColumn {
    /**
     * Only the no-argument constructor sets this to true, after delegating to the three-argument
     * constructor.
     */
    public boolean placeholder;

    public PositionColumn() {
        // The placeholder column uses key "no", a minimum width of Integer.MAX_VALUE and button
        // case 1.
        this("no", Integer.MAX_VALUE, 1);
        placeholder = true;
    }

    public PositionColumn(String key, int minInternalWidth, int buttonCase) {
        super(key, minInternalWidth, buttonCase, ViewIds.positionValue,
                new String[] {ResourceStrings.getString(StringIds.position)});
    }

    public static TableColumn createPositionColumn() {
        // The factory column uses the raw position width in pixels from the rawPositionWidth
        // dimension and button case 5.
        TableColumn column = new PositionColumn("rp.pos", ResourceStrings.getPixels(DimenIds.rawPositionWidth), 5);
        column.setValueViewId(ViewIds.rawValue);
        column.setWidthId(LayoutIds.rawColumn);
        column.setMeta(ColumnMeta.DEFAULT);
        return column;
    }

    @Override
    public Integer[] getColumnIds() {
        // Feature flags are read on every call, so the set can differ between calls; example: with
        // underlying and exercise both on the ids are POSITION, UNDERLYING, EXERCISABLE,
        // EXERCISE_INFO, and with both off only POSITION.
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(FieldIds.POSITION);
        if (Control.getInstance().getFeatures().underlyingEnabled()) {
            ids.add(FieldIds.UNDERLYING);
        }
        if (Control.getInstance().getFeatures().exerciseEnabled()) {
            ids.add(FieldIds.EXERCISABLE);
        }
        if (Control.getInstance().getFeatures().exerciseEnabled()) {
            ids.add(FieldIds.EXERCISE_INFO);
        }
        Integer result[] = new Integer[ids.size()];
        ids.toArray(result);
        return result;
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        // findViewById may return null for any of these three views when the row layout lacks
        // them.
        final View detail = convertView.findViewById(ViewIds.positionDetail);
        final View exercise = convertView.findViewById(ViewIds.exerciseIcon);
        final View clickable = convertView.findViewById(ViewIds.exerciseClickArea);
        final ValueCell cell;
        if (placeholder) {
            // By the constructor's parameter order the exercise icon becomes the cell's detailView
            // and the position detail view becomes the row view that is shown and hidden with the
            // value.
            cell = new HidingPositionCell(this, convertView, ViewIds.positionValue, exercise, clickable, detail);
        } else {
            // PositionCell's own setDetailVisibility does nothing, so this cell never changes the
            // visibility of the exercise views after inflation.
            cell = new PositionCell(convertView, ViewIds.rawValue, exercise, clickable);
        }
        if (exercise != null) { // set up clicks
            // The click area is wired only when the exercise icon exists and starts out not
            // clickable; updateDetail enables it when the icon is shown.
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The final cell captured here gives the row bound at click time, not the row
                    // from when the listener was created.
                    TableRow tableRow = cell.getRow();
                    // Both checks are needed: a hidden icon means the row is not exercisable, and
                    // a cell that has never been bound has no row.
                    if (exercise.getVisibility() == View.VISIBLE && tableRow != null) {
                        OptionExerciseUtil.openOptionExercise(getRecord(tableRow));
                    }
                }
            });
            clickable.setClickable(false);
        }
        return cell;
    }

    /**
     * Placeholder cell whose setDetailVisibility hides or shows the row child, the value view and
     * the exercise detail together.
     */
    private class HidingPositionCell extends PositionCell {
        private final View rowView;

        public HidingPositionCell(PositionColumn outer, View rowView, int valueId, View detail, View clickable, View rowChild) {
            // The qualified form outer.super is required because PositionCell is an inner class of
            // PositionColumn; it binds the new cell to the given column instance.
            outer.super(rowView, valueId, detail, clickable);
            this.rowView = rowChild;
        }

        /**
         * Order: the base no-op hook first, then the row child and value view visibility, then
         * updateDetail, which sets the icon and click area from the expiry.
         */
        @Override
        public void setDetailVisibility(int value, String expiry) {
            super.setDetailVisibility(value, expiry);
            rowView.setVisibility(value);
            getValueView().setVisibility(value);
            updateDetail(value, expiry);
        }
    }

    /**
     * Value cell showing the position text; its setDetailVisibility hook is empty, and subclasses
     * override it to drive the exercise views.
     */
    public class PositionCell extends ValueCell {
        public final View detailView;
        public final View clickableView;

        public PositionCell(View rowView, int valueId, View detail, View clickable) {
            super(rowView, valueId, PositionColumn.this.getLineCount());
            detailView = detail;
            clickableView = clickable;
        }

        @Override
        public void bindView(TableRow item) {
            // Group header rows skip the base binding and only hide the details, passing an empty
            // expiry.
            if (item.isGroupHeader()) {
                setDetailVisibility(View.GONE, "");
            } else {
                super.bindView(item);
            }
        }

        public void setDetailVisibility(int value, String expiry) {
        }

        /**
         * With VISIBLE, OptionExerciseUtil decides the detail view's visibility from the expiry
         * and its result sets clickability; any other value hides the detail and disables the
         * click area; with no detail view the click area is always disabled.
         */
        public void updateDetail(int value, String expiry) {
            if (detailView != null) {
                boolean visible = false;
                if (value == View.VISIBLE) {
                    visible = OptionExerciseUtil.updateExerciseVisibility(detailView, expiry);
                } else {
                    detailView.setVisibility(View.GONE);
                }
                clickableView.setClickable(visible);
            } else {
                clickableView.setClickable(false);
            }
        }

        @Override
        public String formatValue(ContractInfo ci) {
            Record record = (Record) ci;
            String pos = record.getPosition();
            BaseUIUtil.setTestTag(getValueView(), pos, "POS_COLUMN");
            // Visibility is updated as a side effect of formatting, before the position text is
            // returned.
            setDetailVisibility(record.isExercisable() ? View.VISIBLE : View.GONE, record.getExerciseInfo());
            return pos;
        }

        @Override
        public boolean canSelect(BaseRecordModel item) {
            return true;
        }

        @Override
        public boolean isExpandable() {
            return false;
        }

        @Override
        public boolean isCollapsible() {
            return false;
        }
    }
}
