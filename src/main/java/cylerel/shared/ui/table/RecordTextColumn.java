/*
 * Abstract value cell whose text comes from the subclass's getRecordText for Record inputs. A
 * per-row override value from getOverrideValue replaces the row height and column width whenever
 * it is not Integer.MAX_VALUE, which stands for no override.
 */
package cylerel.shared.ui.table;

import android.view.View;

import app.broker.AppServices;

import control.ContractInfo;
import control.Record;

import model.TableRow;

public abstract class RecordTextColumn extends ValueCell {

    public RecordTextColumn(View parentView, int viewId, int numLines) {
        super(parentView, viewId, numLines);
    }

    @Override
    public int getRowHeight(TableRow row, int defaultHeight) {
        // Example: an override of 40 makes the row height 40 whatever the default is;
        // Integer.MAX_VALUE defers to the base height.
        int valueId = getOverrideValue(row);
        if (valueId == Integer.MAX_VALUE) {
            return super.getRowHeight(row, defaultHeight);
        }
        return valueId;
    }

    @Override
    public String formatValue(ContractInfo ci) {
        String value = "";
        if (ci instanceof Record) {
            value = getRecordText((Record)ci);
        }
        // A non-Record input, or a null result from getRecordText, both yield an empty string.
        return value != null ? value : "";
    }

    public abstract String getRecordText(Record record);

    @Override
    public int getColumnWidth(TableRow row) {
        int width = getOverrideValue(row);
        if (width == Integer.MAX_VALUE) {
            return AppServices.getPortfolioStore().getValueColor(getRowData(row), getColumnType());
        }
        return width;
    }
}
