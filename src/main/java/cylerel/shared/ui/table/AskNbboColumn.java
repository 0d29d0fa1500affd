/*
 * Defines the ask NBBO column, which shows the combined exchange and size text from
 * Record.getAskNbbo in the NBBO layout. It requests both the ask NBBO field and the NBBO details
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
* nbbo ask (exchange & size combo)
*/
public class AskNbboColumn extends MarketDataColumn {
    public AskNbboColumn(int minInternalWidth) {
        super("q.ask.nbbo.ec", minInternalWidth, 5, ViewIds.columnHeader,
                new String[] {ResourceStrings.getString(StringIds.askNbbo)});
    }


    public static TableColumn createAskNbboColumn() {
        // The meta is null here, where the other column factories in this package pass
        // ColumnMeta.DEFAULT.
        return TableColumn.withMeta(new AskNbboColumn(DEFAULT_MIN_WIDTH), null);
    }

    @Override
    public boolean supportsSorting() {
        return false;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.askNbboTitle);
    }

    @Override
    public Integer[] getColumnIds() {
        // NBBO_DETAILS is requested alongside the ask because NbboTextColumn.formatValue reads
        // Record.getNbboDetails for the popup.
        return new Integer[] {FieldIds.ASK_NBBO, FieldIds.NBBO_DETAILS};
    }

    @Override
    public String getTextValue(ContractInfo ci) {
        // The cast requires a Record; any other ContractInfo throws ClassCastException.
        return ((Record)ci).getAskNbbo();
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
                BaseUIUtil.setTestTag(convertView, value, "ASK_NBBO_COLUMN");
                return value;
            }

            @Override
            public String computeValue(ContractInfo ci) {
                return AskNbboColumn.this.getTextValue(ci);
            }
        };
    }
}
