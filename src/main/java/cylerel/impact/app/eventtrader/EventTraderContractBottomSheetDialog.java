/*
 * Builds a bottom sheet that shows three text lines from a market data record. newInstance copies
 * the record's symbol, description and last price into string arguments, so the sheet does not
 * keep the record. onCreateViewGuarded reads them back in that order, one TextView each.
 * requiredMktData names the fields a caller requests so the record carries them.
 */
package cylerel.impact.app.eventtrader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import control.Record;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import fields.FieldIds;

import mktdata.MktDataRequest;

/**
 * An event contract (a yes/no forecast contract) at a glance: its symbol, its question (the
 * contract's description) and its last price.
 */
public class EventTraderContractBottomSheetDialog extends TwsBottomSheetDialogFragment {

    public static final String TAG = "event_trader_contract";
    private static final String SYMBOL = "cylerel.eventtrader.symbol";
    private static final String DESCRIPTION = "cylerel.eventtrader.description";
    private static final String LAST = "cylerel.eventtrader.last";

    /** The record's fields the sheet shows. */
    public static MktDataRequest requiredMktData() {
        return new MktDataRequest(FieldIds.SYMBOL, FieldIds.CONTRACT_DESCRIPTION, FieldIds.LAST_PRICE);
    }

    public static EventTraderContractBottomSheetDialog newInstance(Record record) {
        Bundle args = new Bundle();
        args.putString(SYMBOL, record.symbol());
        args.putString(DESCRIPTION, record.description());
        args.putString(LAST, record.lastPrice());
        EventTraderContractBottomSheetDialog sheet = new EventTraderContractBottomSheetDialog();
        sheet.setArguments(args);
        return sheet;
    }

    /** Shows the sheet once (nothing when one is shown or the state is already saved). */
    public void show(FragmentManager fm) {
        // The saved-state check avoids committing after the host saved its state, and the tag
        // check stops a second call from stacking a duplicate sheet.
        if (!fm.isStateSaved() && fm.findFragmentByTag(TAG) == null) {
            show(fm, TAG);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at a density of 2.0 this gives 32 px on each side, with
        // fractions dropped by the cast.
        int pad = (int) (16 * content.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        // The key order sets the line order; a missing argument gives a TextView with null text,
        // which shows as an empty line.
        for (String key : new String[]{SYMBOL, DESCRIPTION, LAST}) {
            TextView view = new TextView(content.getContext());
            view.setText(args.getString(key));
            content.addView(view);
        }
        return content;
    }
}
