package cylerel.activity.ibkey;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cylerel.app.R;

/**
 * The page an IB Key flow shows when it needs the IB Key SDK, which is not part of this build:
 * it says the request cannot be completed on this device.
 */
public class IbKeyUnavailablePage extends IbKeyBaseFragment {
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.IBKEY_NOT_SET_UP);
        return text;
    }
}
