/*
 * Defines a right-aligned, two-line table column fed by the VOLUME and AVG_DAILY_VOLUME fields of
 * each row's Record. recordValue supplies the volume, which the holder returns from textFor. The
 * private recordText supplies the average daily volume. VolumeCellHolder overrides bindRow to
 * write titleText(model) into text1 and the average into text2, finding the record from the model
 * through BaseTableColumn.contractOf.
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

class VolumeColumn : BaseTableColumn {
    
    constructor(columnId: String, width: Int) : super(
        columnId,
        width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.VOL_AVG_VOL)
    ) {
        cellLayout = R.layout.impact_column_cell_double_noprivacy
        headerLayout = R.layout.impact_table_header_cell
    }
    
    override fun fieldIds(): Array<Int> {
        // Lists both fields this column reads, the one used by recordValue and the one used by
        // recordText.
        return arrayOf(FieldIds.VOLUME, FieldIds.AVG_DAILY_VOLUME)
    }
    
    override fun recordValue(record: ContractInfo): String? {
        return (record as Record).getString(FieldIds.VOLUME)
    }
    
    private fun recordText(contractInfo: ContractInfo?): String? {
        // The cast requires a Record: a null argument or another ContractInfo type throws, which
        // is why getValueText checks for null first.
        return (contractInfo as Record).getString(FieldIds.AVG_DAILY_VOLUME)
    }
    
    override fun bindView(textView: TextView?) {
        if (textView != null) {
            textView.text = cellText()
            textView.gravity = cellGravity()
        }
    }

    override fun createHolder(view: View): RowHolder {
        return VolumeCellHolder(view, this, columnIndex())
    }
    
    class VolumeCellHolder(
        view: View,
        val column: VolumeColumn,
        columnIndex: Int,
    ) : BaseCellHolder(view, R.id.text1, columnIndex) {
        /**
         * This is the same view id that BaseCellHolder receives as its text id.
         */
        val titleView: TextView = view.findViewById(R.id.text1)
        val valueView: TextView = view.findViewById(R.id.text2)
        
        override fun textFor(record: ContractInfo): String {
            return column.recordValue(record) ?: ""
        }
        
        fun getValueText(model: BaseColumnModel?): String {
            val record = BaseTableColumn.contractOf(model)
            // A model with no contract yields an empty string, and so does a record whose average
            // daily volume is null.
            return if (record != null) column.recordText(record) ?: "" else ""
        }
        
        /**
         * Replaces the base row binding without calling super, so both text views are set only
         * here: titleText(model) goes to text1 and the average to text2.
         */
        override fun bindRow(position: Int, model: BaseColumnModel?) {
            titleView.text = titleText(model)
            valueView.text = getValueText(model)
        }
    }
}
