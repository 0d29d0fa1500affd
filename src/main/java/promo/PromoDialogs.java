package promo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cylerel.app.R;
import cylerel.impact.promo.ImpactPromoWebAppType;

/**
 * The options trading promotion shown from the contract search to a user without options
 * permissions: a prompt offering to request them or to read about options; once a request was
 * made (this run of the app) the prompt goes straight to the "being reviewed" page.
 */
public final class PromoDialogs {
    private static final String TAG_OPTIONS = "promo.options";
    private static final String TAG_REQUEST = "promo.request";
    private static final String ARG_TYPE = "promo.type";

    /** Shows the prompt on an activity. */
    public static final Launcher launcher = new Launcher();

    private static volatile boolean s_requestSent;

    private PromoDialogs() {
    }

    /** What the prompt's choices run: request options trading, show the pending request, read about options. */
    public static class PromoCallbacks {
        public final Runnable onRequest;
        public final Runnable onPending;
        public final Runnable onOptions;

        public PromoCallbacks(Runnable onRequest, Runnable onPending, Runnable onOptions) {
            this.onRequest = onRequest;
            this.onPending = onPending;
            this.onOptions = onOptions;
        }
    }

    public static class Launcher {
        /** The pending page when a request was already sent, else the prompt with its two choices. */
        public void show(Activity activity, PromoCallbacks callbacks) {
            if (s_requestSent) {
                callbacks.onPending.run();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.promo_options_title)
                    .setMessage(R.string.promo_options_message)
                    .setPositiveButton(R.string.promo_options_request, (d, w) -> {
                        s_requestSent = true;
                        callbacks.onRequest.run();
                    })
                    .setNeutralButton(R.string.promo_options_learn, (d, w) -> callbacks.onOptions.run())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** The page about options. */
    public static void showOptionsDialog(FragmentManager fragmentManager) {
        MessageDialog.create(R.string.promo_options_info).show(fragmentManager, TAG_OPTIONS);
    }

    /** The page of the request (sent, or being reviewed). */
    public static void showRequestDialog(FragmentManager fragmentManager, ImpactPromoWebAppType type) {
        MessageDialog.create(type.messageId()).show(fragmentManager, TAG_REQUEST);
    }

    /** A titled message with OK (kept across recreation as a fragment). */
    public static class MessageDialog extends DialogFragment {
        static MessageDialog create(int messageId) {
            MessageDialog dialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, messageId);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.promo_options_title)
                    .setMessage(requireArguments().getInt(ARG_TYPE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
