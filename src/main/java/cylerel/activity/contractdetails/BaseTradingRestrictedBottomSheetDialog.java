package cylerel.activity.contractdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import resources.ViewIds;

/**
 * Bottom sheet telling why a contract cannot be traded. The reasons come in the arguments under
 * {@link #ARG_REASONS}; subclasses give the layout, which shows them in the view
 * trading_ineligibility_reasons_text.
 */
public abstract class BaseTradingRestrictedBottomSheetDialog extends TwsBottomSheetDialogFragment {
    public static final String ARG_REASONS = "TRADING_INELIGIBILITY_REASONS";

    public abstract int layoutResource();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResource(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView reasons = view.findViewById(ViewIds.trading_ineligibility_reasons_text);
        Bundle args = getArguments();
        if (reasons != null && args != null) {
            reasons.setText(args.getCharSequence(ARG_REASONS));
        }
    }
}
