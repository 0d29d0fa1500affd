/*
 * Pairs a chooser column with an order record so the record can supply cell text: formatColumn
 * reads the requested field code straight from the record and ignores the descriptor. A null
 * record gives null text.
 */
package app.columns2;

import app.broker.ColumnTitleProvider;

import control.ContractInfo;
import control.Record;

import cylerel.shared.columnchooser.ColumnDescriptor;
import cylerel.shared.columnchooser.WebAppColumn;

import model.BaseColumnModel;

public class ColumnValueAdapter extends BaseColumnModel implements ColumnTitleProvider
{
    public final WebAppColumn column;
    public final Record record;
    
    public ColumnValueAdapter( WebAppColumn column, Record record)
    {
        this.column = column;
        this.record = record;
    }
    
    public WebAppColumn getColumn()
    {
        return column;
    }
    
    @Override
    public String formatColumn(int fieldCode, ColumnDescriptor dataType)
    {
        // The Record is read through its ContractInfo type, so only fieldValue is used to build
        // the result.
        ContractInfo info = record;
        return info != null ? info.fieldValue(fieldCode) : null;
    }
}
