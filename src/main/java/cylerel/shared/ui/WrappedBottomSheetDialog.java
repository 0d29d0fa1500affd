/*
 * Bottom sheet dialog that, while wrapContent is true, nests the given content inside a
 * bottom_sheet_container layout before handing it to BottomSheetDialog; otherwise the content goes
 * straight through. Making the dialog non-cancelable also turns wrapping off, and making it
 * cancelable turns it back on. The flag only affects later setContentView calls.
 */
package cylerel.shared.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import resources.LayoutIds;

public abstract class WrappedBottomSheetDialog extends BottomSheetDialog {
    public boolean wrapContent = true;

    public WrappedBottomSheetDialog(Context context) {
        super(context);
    }

    public WrappedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(View view) {
        // Routes through the two-argument form so both view paths wrap the same way, passing null
        // params on.
        setContentView(view, null);
    }

    @Override
    public void setContentView(int layoutResId) {
        if (wrapContent) {
            final ViewGroup inflate = (ViewGroup) getLayoutInflater().inflate(LayoutIds.bottom_sheet_container, null, false);
            // Inflating with the container as parent, without attaching, gives the child layout
            // params from the container.
            inflate.addView(getLayoutInflater().inflate(layoutResId, inflate, false));

            super.setContentView(inflate);
        } else {
            super.setContentView(layoutResId);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (wrapContent) {
            final ViewGroup inflate = (ViewGroup) getLayoutInflater().inflate(LayoutIds.bottom_sheet_container, null, false);
            inflate.addView(view);

            super.setContentView(inflate, params);
        } else {
            super.setContentView(view, params);
        }

    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        wrapContent = cancelable;
    }
}
