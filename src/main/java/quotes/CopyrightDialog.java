package quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import cylerel.app.R;

/** The quotes screen's notice that market data belongs to its suppliers. */
public final class CopyrightDialog {
    private CopyrightDialog() {
    }

    /**
     * Returns the dialog unshown, so the caller must call show() on it.
     */
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.MARKET_DATA_COPYRIGHT_TITLE)
                .setMessage(R.string.MARKET_DATA_COPYRIGHT_NOTICE)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
