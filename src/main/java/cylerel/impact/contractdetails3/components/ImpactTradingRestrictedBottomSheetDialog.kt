/*
 * A bottom sheet that lists why trading is restricted, using its own layout and closing when the
 * dismiss view is tapped.
 */
package cylerel.impact.contractdetails3.components

import android.os.Bundle
import android.view.View
import cylerel.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import cylerel.app.R

class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val fragment = ImpactTradingRestrictedBottomSheetDialog()
            val args = Bundle()
            // The reasons travel in the fragment arguments under this key, so the framework keeps
            // them when the dialog is recreated.
            args.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            fragment.arguments = args
            return fragment
        }
    }

    override fun layoutResource(): Int = R.layout.impact_trading_restriction_bottom_sheet_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain R.id.dismiss; if it is missing, the lookup yields null and
        // setting the listener throws.
        view.findViewById<View>(R.id.dismiss).setOnClickListener {
            dismiss()
        }
    }
}
