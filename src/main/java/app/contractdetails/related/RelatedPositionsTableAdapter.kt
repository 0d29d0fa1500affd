/*
 * Gives the scrollable related positions table a named table model. That model turns a position
 * record's packed string into one entry per position, so each table row maps to one element of the
 * returned list. Null or empty input yields an empty list rather than a failure.
 */
package app.contractdetails.related

import com.connection.fix.FixUtils
import cylerel.activity.contractdetails2.RelatedPositionsSection
import cylerel.activity.contractdetails2.ScrollableTableHeaderRow
import cylerel.activity.contractdetails2.TableModelBase
import cylerel.shared.ui.table.TableData
import cylerel.shared.ui.table.TableHost
import cylerel.shared.ui.table.TableLayout
import cylerel.shared.ui.table.TableModel
import util.StringUtils

/**
 * Table adapter for related positions.
 */
internal class RelatedPositionsTableAdapter(
    tableAdapterContext: TableHost, section: RelatedPositionsSection?, model: TableModel?,
    columnCount: Int, headerRowId: Int, layout: TableLayout,
) : ScrollableTableHeaderRow(tableAdapterContext, section, model, columnCount, headerRowId, layout) {
    override fun createTableModel(tableData: TableData?): TableModel {
        return object : TableModelBase(this@RelatedPositionsTableAdapter) {
            override fun getTableModelName(): String =  "CD4RelatedPositionsTableModel"

            // Splits the positions string into entries and keeps each entry up to the group separator.
            override fun splitGroupedPositions(posStringFromPositionRecord: String?): List<String?> =
                mutableListOf<String?>().apply {
                    // For example, "A<GRP>x<ENTRY>B" yields ["A", "B"]. An entry without a group
                    // separator is kept whole, because substringBefore returns the full string
                    // when the delimiter is missing.
                    if (StringUtils.isNotEmpty(posStringFromPositionRecord)) {
                        val array =
                            StringUtils.split(posStringFromPositionRecord!!, FixUtils.ENTRY_SEP)
                        for (element in array) {
                            add(element.substringBefore(FixUtils.GRP_SEP))
                        }
                    }
                }

        }
    }
}
