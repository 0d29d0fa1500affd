package cylerel.activity.contractdetails4;

import cylerel.activity.combo.BaseOptionChainDisclaimerBottomSheet;
import cylerel.app.R;

/**
 * The option chain disclaimer shown over the option chains web app (WebAppComboFragment). It
 * shows the same disclaimer as the Impact option chain.
 */
public class OptionChainDisclaimerBottomSheet extends BaseOptionChainDisclaimerBottomSheet {
    private static final String TAG = OptionChainDisclaimerBottomSheet.class.getSimpleName();

    public static String getTAG() {
        return TAG;
    }

    public static OptionChainDisclaimerBottomSheet newInstance() {
        return new OptionChainDisclaimerBottomSheet();
    }

    @Override
    protected int layoutId() {
        return R.layout.impact_option_chain_disclaimer_bottom_sheet;
    }

    @Override
    protected int dialogId() {
        return 192;
    }
}
