/*
 * Disclaimer bottom sheet for the Impact option chain, which only supplies its layout and dialog
 * id to the shared base. The companion exposes a tag and a factory.
 */
package cylerel.impact.options.wizard

import cylerel.activity.combo.BaseOptionChainDisclaimerBottomSheet
import cylerel.app.R
import cylerel.shared.ui.TwsBottomSheetDialogFragment

class ImpactOptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {
    override fun layoutId(): Int {
        return R.layout.impact_option_chain_disclaimer_bottom_sheet
    }

    override fun dialogId(): Int {
        return 192
    }

    companion object {
        private val TAG = ImpactOptionChainDisclaimerBottomSheet::class.java.getSimpleName()

        /**
         * Returns the class's simple name, which is computed once in TAG.
         */
        val tag: String get() = TAG

        /**
         * Returns the base bottom-sheet type, so callers need not know the Impact subclass.
         */
        fun create(): TwsBottomSheetDialogFragment {
            return ImpactOptionChainDisclaimerBottomSheet()
        }
    }
}
