/*
 * Builds the symbol column of the related positions table. At construction it sets the cell and
 * header layouts. For each row it builds the cell text from the row's position record and picks a
 * color for it. Both the text and the color split on whether the position is open, so a closed row
 * gets the closed marker and the secondary text color together.
 */
package app.contractdetails.related

import fields.FieldIds
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import colors.TableColors
import cylerel.activity.contractdetails.BottomSheetToHeaderViewModel
import cylerel.activity.contractdetails2.RelatedPositionsTableRow
import cylerel.activity.contractdetails2.TextColumnBase
import cylerel.activity.contractdetails4.ContractDetails4Renderer
import cylerel.app.R
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.util.BaseUIUtil
import strings.ResourceStrings

/**
 * Symbol column of the related positions table.
 */
class RelatedPositionsSymbolColumn
    : TextColumnBase(
        "rp.sy",
        100,
        Gravity.START,
        ""
    ) {
    override fun getTitle(): String? = "SYMBOL"

    // Cell text is written into the view with id TEXT inside the symbol cell layout, so the two
    // resource ids must stay consistent.
    init {
        setCellResourceId(R.layout.cd4_related_positions_symbol_text_cell)
        setCellTextResourceId(R.id.TEXT)
        setHeaderResourceId(R.layout.table_header_cell)
        setTextColorSelected(TableColors.SELECTED_TEXT)
    }

    // Open positions get the contract header appended; closed ones are marked as closed.
    override fun getCellText(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): CharSequence =
        relatedPositionsTableRow.record().let { position ->
            if (position.isPositionOpen()) {
                // TextUtils.concat keeps any spans from the rendered header, which a string
                // template would drop. When the config shows position values in base currency, the
                // value text is passed as empty, so the header carries no value there.
                TextUtils.concat(*arrayOf(
                    relatedPositionsTableRow.getDisplayText(), " ",
                    ContractDetails4Renderer
                        .render(BottomSheetToHeaderViewModel.HeaderData(
                            position.underlying(),
                            position.secType(),
                            position.expiry(),
                            position.strike(),
                            position.comboLegsDescription(),
                            position.right(),
                            BaseUIUtil.formatPrice(position, position.lastPrice(), false),
                            if (PersistentConfig.instance.isShowPositionValueInBaseCurrency) ""
                                    else position.positionValueText(),
                            position.contractName(),
                            position.isCombo()
                        ), context, true
                    )))
            } else {
                "${relatedPositionsTableRow.getDisplayText()} [${ResourceStrings.getString(R.string.CLOSED)}]"
            }
        }

    // Field ids returned by getColumnIds. The same array instance is handed out on every call.
    private val COLUMNS = arrayOf(
        FieldIds.SYMBOL,
        FieldIds.CURRENCY,
        FieldIds.POSITION,
        FieldIds.MARKET_VALUE,
        FieldIds.AVG_PRICE,
        FieldIds.UNREALIZED_PNL,
        FieldIds.DAILY_PNL,
        FieldIds.CLOSE_PRICE,
        FieldIds.CONTRACT_DESCRIPTION
    )

    override fun getColumnIds(): Array<Int> = COLUMNS

    // Open rows keep the base column color, while closed rows use the theme's secondary text color
    // to match the closed marker in getCellText.
    override fun getCellColor(
        relatedPositionsTableRow: RelatedPositionsTableRow,
        context: Context
    ): Int? = relatedPositionsTableRow.record().let { position ->
        if (position.isPositionOpen()) {
            super.getCellColor(relatedPositionsTableRow, context)
        } else {
            BaseUIUtil.getThemeColor(context, R.attr.secondary_text)
        }
    }
}
