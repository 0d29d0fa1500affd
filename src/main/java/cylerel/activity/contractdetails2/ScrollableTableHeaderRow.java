/*
 * Header row for the related-positions table whose scrollable area is narrowed by scrollInset.
 * createModel builds its model as a RelatedPositionsTableModel. After doing the base work, refresh
 * and notifyChange both tell the owning section through onHeaderChanged.
 */
package cylerel.activity.contractdetails2;

import cylerel.app.R;
import rows.BaseTableRow;
import cylerel.shared.ui.table.TableHost;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableBase;
import strings.ResourceStrings;

public class ScrollableTableHeaderRow extends BaseTableRow {
    public final RelatedPositionsSection owner;
    public final int scrollInset;

    public ScrollableTableHeaderRow(TableHost host, RelatedPositionsSection owner, TableBase model, int id, int scrollInset, TableLayout tableLayout) {
        super(host, model, id, -1, R.layout.table_header_row, tableLayout);
        this.owner = owner;
        this.scrollInset = scrollInset;
    }

    /**
     * Both side gaps use the general_gap dimension, truncated to int.
     */
    @Override
    public int leftGap() {
        return (int) ResourceStrings.getDimension(R.dimen.general_gap);
    }

    @Override
    public int rightGap() {
        return (int) ResourceStrings.getDimension(R.dimen.general_gap);
    }

    @Override
    public int scrollableId() {
        return R.id.row_scrollable;
    }

    /**
     * The model is always a RelatedPositionsTableModel, which getScrollableCell relies on when it
     * casts.
     */
    @Override
    public TableBase createModel(BaseTableRow row) {
        return new RelatedPositionsTableModel(this);
    }

    public RelatedPositionsTableModel getScrollableCell() {
        return (RelatedPositionsTableModel)getModel();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void refresh() {
        super.refresh();
        notifyOwner();
    }

    /**
     * The inset is subtracted from both widths: a base width of 400 with an inset of 16 gives 384.
     */
    @Override
    public int rowWidth() {
        return super.rowWidth() - scrollInset;
    }

    @Override
    public int contentWidth() {
        return super.contentWidth() - scrollInset;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        notifyOwner();
    }

    /**
     * With no owner section this does nothing.
     */
    public final void notifyOwner() {
        if(owner != null) {
            owner.onHeaderChanged();
        }
    }
}
