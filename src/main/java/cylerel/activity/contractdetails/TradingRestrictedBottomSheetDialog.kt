/*
 * Bottom sheet that lists why trading is restricted. The factory stores the reasons in the
 * fragment arguments under "TRADING_INELIGIBILITY_REASONS", so they survive recreation, and
 * layoutResource supplies the sheet's layout id.
 */
package cylerel.activity.contractdetails

import android.os.Bundle

import androidx.annotation.LayoutRes

import resources.LayoutIds

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {
    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            return createDialog(tradeIneligibilityReasons)
        }

        fun createDialog(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val dialogFragment = TradingRestrictedBottomSheetDialog()
            val args = Bundle()
            args.putCharSequence(
                "TRADING_INELIGIBILITY_REASONS",
                tradeIneligibilityReasons
            )
            dialogFragment.setArguments(args)
            return dialogFragment
        }
    }

    @LayoutRes
    override fun layoutResource(): Int {
        return LayoutIds.tradingRestrictedBottomSheet
    }
}
