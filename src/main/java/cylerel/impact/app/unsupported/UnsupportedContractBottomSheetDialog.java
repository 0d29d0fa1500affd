/*
 * Tells the user that a contract cannot be traded here, using four stacked TextViews: symbol,
 * company name, a fixed message and a close label. showDialog copies the two record fields into
 * string arguments and shows the sheet. onCreateViewGuarded reads them back and adds each row
 * through addText. requiredMktData lists the fields the record must carry for those rows.
 */
package cylerel.impact.app.unsupported;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import control.Record;

import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import fields.FieldIds;

import mktdata.MktDataRequest;

import strings.ResourceStrings;

/**
 * Tells the user that a contract cannot be traded here (impact): its symbol and name, the reason,
 * and a close button.
 */
public class UnsupportedContractBottomSheetDialog extends TwsBottomSheetDialogFragment {

    public static final String TAG = "unsupported_contract";
    private static final String SYMBOL = "cylerel.unsupported.symbol";
    private static final String NAME = "cylerel.unsupported.name";

    /** The record's fields the sheet shows. */
    public static MktDataRequest requiredMktData() {
        return new MktDataRequest(FieldIds.SYMBOL, FieldIds.COMPANY_NAME);
    }

    public static void showDialog(FragmentActivity activity, Record record) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Returns without showing when the manager has already saved its state or a sheet with
        // this tag is present, so repeated calls open at most one sheet.
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString(SYMBOL, record.symbol());
        args.putString(NAME, record.companyName());
        UnsupportedContractBottomSheetDialog sheet = new UnsupportedContractBottomSheetDialog();
        sheet.setArguments(args);
        sheet.show(fm, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated; for example, a density of 3.0 gives 48 px.
        int pad = (int) (16 * content.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        addText(content, args.getString(SYMBOL));
        addText(content, args.getString(NAME));
        addText(content, ResourceStrings.getString(R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE));
        TextView close = addText(content, ResourceStrings.getString(R.string.CLOSE));
        // The close row is a plain TextView made clickable; dismissAllowingStateLoss lets it close
        // even after state was saved.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        return content;
    }

    /**
     * Returns the added view so the caller can attach a listener, as the close row does.
     */
    private static TextView addText(LinearLayout content, String text) {
        TextView view = new TextView(content.getContext());
        view.setText(text);
        content.addView(view);
        return view;
    }
}
