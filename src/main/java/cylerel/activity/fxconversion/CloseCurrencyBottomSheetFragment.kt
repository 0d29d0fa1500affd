/*
 * Supplies the layouts and warning texts for a bottom sheet that closes currencies, on top of
 * BaseCloseCurrencyBottomSheetFragment. initWarningContainer runs the base setup and then fills
 * two warnings from the displayed currency symbols. It hides the do-not-show-again checkbox when
 * needed and wires the continue button to request a preview. updateWarningMessage refreshes only
 * the close-currency text, and it needs initWarningContainer to have assigned that view first.
 */
package cylerel.activity.fxconversion

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.LayoutRes
import control.Control
import currencies.AvailableCurrenciesDataManager
import cylerel.app.R
import strings.ResourceStrings
import dialogs.ClipboardUtils

class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {
    private lateinit var m_closeCurrencyWarning: TextView

    override fun layoutResource(): Int {
        return R.layout.close_currency_bottom_sheet
    }

    /**
     * Calling this before initWarningContainer throws UninitializedPropertyAccessException,
     * because the lateinit field is still unset.
     */
    override fun updateWarningMessage() {
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbolsToDisplay(m_currenciesToClose))
    }

    override fun initWarningContainer() {
        // The base setup runs first, before the lookups below read m_warningContainer.
        super.initWarningContainer()
        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning)
        val fxPositionsWarning: TextView = m_warningContainer.findViewById(R.id.fx_positions_warning)
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
        fxPositionsWarning.text = ResourceStrings.getString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, symbols)

        val checkBox: CheckBox = m_warningContainer.findViewById(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(checkBox)

        val continueButton = m_warningContainer.findViewById<Button>(R.id.continue_button)
        continueButton.setOnClickListener {
            // The opt-out is recorded only when the box is checked and the PIN requirement is off.
            // The preview is requested in every case.
            if (checkBox.isChecked && !Control.getInstance().pinRequired().isEnabled()) {
                ClipboardUtils.setDoNotShowAgain(144)
            }
            requestPreview()
        }
    }

    /**
     * Names the base currency only once AvailableCurrenciesDataManager has loaded; before that, it
     * falls back to the plain warning.
     */
    private fun getCloseCurrencyWarningText(symbols: String): String {
        val dataManager = AvailableCurrenciesDataManager.instance
        val warningText = if (dataManager.isLoaded()) {
            ResourceStrings.getString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, symbols, dataManager.baseCurrency())!!
        } else {
            ResourceStrings.getString(R.string.CLOSE_CURRENCY_WARNING, symbols)!!
        }
        return warningText
    }

    @LayoutRes
    override fun currencyRowLayout() = R.layout.close_currency_row
}
