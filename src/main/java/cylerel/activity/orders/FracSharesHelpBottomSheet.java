/*
 * Bottom sheet advertising fractional shares with two buttons. Both buttons suppress the
 * "FRAC_SHARES" intro page and ask the hosting order-edit fragment to refresh its fractions ad.
 * The enable button then also turns fractional shares on in that fragment. Static helpers forward
 * to private instance methods. Those methods reach the fragment only when the host activity is an
 * OrderEditActivity with a non-null fragment, so in any other host only the intro-page suppression
 * takes effect.
 */
package cylerel.activity.orders;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import app.broker.AppServices;

import views.ViewTags;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog and both buttons carry the same view tag.
        ViewTags.tagDialog(dialog, "FRACTIONS_AD");
        return dialog;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the root of the layout are not applied.
        final View content = inflater.inflate(R.layout.frac_shares_help,null);

        final Button enableButton = content.findViewById(R.id.enable_btn);
        ViewTags.tagView(enableButton,"FRACTIONS_AD");
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Suppression runs before enabling. Both calls look up the host activity, so they
                // come before dismiss().
                suppressFracSharesFor(FracSharesHelpBottomSheet.this);
                enableFracSharesFor(FracSharesHelpBottomSheet.this);
                dismiss();
            }
        });

        final Button cancelButton = content.findViewById(R.id.cancel_btn);
        ViewTags.tagView(cancelButton,"FRACTIONS_AD");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suppressFracSharesFor(FracSharesHelpBottomSheet.this);
                dismiss();
            }
        });

        return content;
    }

    public static void enableFracSharesFor(FracSharesHelpBottomSheet f) {
        f.enableFracShares();
    }

    private void enableFracShares() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditFragment fragment = ((OrderEditActivity) activity).fragment();
            if (fragment != null) {
                fragment.enableFracShares();
            }
        }
    }

    public static void suppressFracSharesFor(FracSharesHelpBottomSheet f) {
        f.suppress();
    }

    private void suppress() {
        // Recorded on the session's intro page even when the host is not an order editor.
        AppServices.getSessionFacade().getIntroPage().suppress("FRAC_SHARES");

        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditFragment fragment = ((OrderEditActivity) activity).fragment();
            if (fragment != null) {
                fragment.updateFractionsAd();
            }
        }
    }

}
