package cylerel.activity.combo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * Bottom sheet showing the option chain disclaimer. Subclasses give the layout with the
 * disclaimer text and the id the hosting screen knows the sheet by.
 */
public abstract class BaseOptionChainDisclaimerBottomSheet extends TwsBottomSheetDialogFragment {

    protected abstract int layoutId();

    protected abstract int dialogId();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }
}
