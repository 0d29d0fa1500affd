/*
 * Defines a right-aligned table column that shows one string field, FieldIds.OPT_IMPL_VOL, from
 * each row's Record. The column lists that field id, reads its value and creates an
 * OptionIvCellHolder for each cell. The holder fills text1 through textFor and blanks the second
 * text view once, when it is created. Its bind override does nothing, and it reports itself as not
 * interactive.
 */
package app.columns

import fields.FieldIds
import android.view.Gravity
import android.view.View
import android.widget.TextView
import control.ContractInfo
import control.Record
import cylerel.app.R
import cylerel.shared.ui.table.BaseCellHolder
import cylerel.shared.ui.table.BaseTableColumn
import cylerel.shared.ui.table.RowHolder
import model.BaseColumnModel
import strings.ResourceStrings

class OptionIvPercentileColumn : BaseTableColumn {
    
    constructor(columnId: String, width: Int) : super(
        columnId,
        width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.OPTION_IV_PERCENTILE_)
    ) {
        // The holder looks up both R.id.text1 and R.id.text2 in this layout, so both ids must
        // exist in it.
        cellLayout = R.layout.impact_column_cell_double_noprivacy
        headerLayout = R.layout.impact_table_header_cell
    }
    
    override fun fieldIds(): Array<Int> {
        return arrayOf(FieldIds.OPT_IMPL_VOL)
    }
    
    override fun recordValue(record: ContractInfo): String? {
        // The cast requires every ContractInfo passed in to be a Record, or it throws, and the
        // value may come back null.
        return (record as Record).getString(FieldIds.OPT_IMPL_VOL)
    }
    
    override fun bindView(textView: TextView?) {
        if (textView != null) {
            textView.text = cellText()
            textView.gravity = cellGravity()
        }
    }

    override fun createHolder(view: View): RowHolder {
        return OptionIvCellHolder(view, this, columnIndex())
    }
    
    class OptionIvCellHolder(
        view: View,
        val column: OptionIvPercentileColumn,
        columnIndex: Int,
    ) : BaseCellHolder(view, R.id.text1, columnIndex) {
        
        init {
            // text2 is cleared once here, and nothing in this holder writes to it afterwards.
            view.findViewById<TextView>(R.id.text2).text = ""
        }
        
        override fun textFor(record: ContractInfo): String {
            // A null field value renders as an empty string.
            return column.recordValue(record) ?: ""
        }
        
        /**
         * Overridden as a no-op, so the base holder's bind is not run for this cell.
         */
        override fun bind(model: BaseColumnModel?) { }
        
        override fun isInteractive(): Boolean {
            return false
        }
    }
}
