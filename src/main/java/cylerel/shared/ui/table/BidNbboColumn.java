/*
 * Defines the bid NBBO column, which shows the combined exchange and size text from
 * Record.getBidNbbo in the NBBO layout. It requests both the bid NBBO field and the NBBO details
 * field. Its cell extends NbboTextColumn, whose formatValue also captures the details text for the
 * click popup, while computeValue routes back to this column's getTextValue. Sorting is off at the
 * column level and the factory attaches no column meta.
 */
package cylerel.shared.ui.table;

import android.view.View;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import fields.FieldIds;

import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

/*
* nbbo bid (exchange & size combo)
*/
public class BidNbboColumn extends MarketDataColumn {
    public BidNbboColumn(int minInternalWidth) {
        super("q.bid.nbbo.ec", minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.bidNbbo)});
    }

    public static TableColumn createBidNbboColumn() {
        // The meta is null here, where the other column factories in this package pass
        // ColumnMeta.DEFAULT.
        return TableColumn.withMeta(new BidNbboColumn(DEFAULT_MIN_WIDTH), null);
    }

    @Override
    public boolean supportsSorting() {
        return false;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.bidNbboTitle);
    }

    @Override
    public Integer[] getColumnIds() {
        // NBBO_DETAILS is requested alongside the bid because NbboTextColumn.formatValue reads
        // Record.getNbboDetails for the popup.
        return new Integer[] {FieldIds.BID_NBBO, FieldIds.NBBO_DETAILS};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        return ((Record)ci).getBidNbbo();
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.nbboColumn;
    }

    @Override
    public RowHolder createViewHolder(final View convertView) {
        int valueId = getValueViewId();
        return new NbboTextColumn(convertView, valueId, getLineCount()) {
            @Override
            public String formatValue(ContractInfo ci) {
                // The base call stores both the details and the display text on the cell before
                // the test tag is set from the display text.
                String value = super.formatValue(ci);
                BaseUIUtil.setTestTag(convertView, value, "BID_NBBO_COLUMN");
                return value;
            }

            @Override
            public String computeValue(ContractInfo ci) {
                return BidNbboColumn.this.getTextValue(ci);
            }
        };
    }
}
