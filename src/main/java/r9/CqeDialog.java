package r9;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import w1.CqeResult;

/**
 * Explains a trade (e.g. a liquidation): shows the server's explanation once it has arrived, the
 * default explanation when there is none or the question failed. Closing it runs the given action.
 */
public class CqeDialog extends AlertDialog {
    private final String m_defaultExplanation;
    private final TextView m_text;

    private CqeDialog(Activity activity, String defaultExplanation, Runnable onClose) {
        super(activity);
        m_defaultExplanation = defaultExplanation;
        m_text = new TextView(activity);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        m_text.setPadding(pad, pad, pad, 0);
        setView(m_text);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setOnDismissListener(d -> {
            if (onClose != null) {
                onClose.run();
            }
        });
    }

    /**
     * A dialog showing the result, or the default explanation while no result is known (a result
     * that arrives later is shown with {@link #showResult}).
     */
    public static CqeDialog create(Activity activity, String defaultExplanation, CqeResult result, Runnable onClose) {
        CqeDialog dialog = new CqeDialog(activity, defaultExplanation, onClose);
        if (result != null) {
            dialog.showResult(result);
        } else {
            dialog.showDefaultExplanation();
        }
        return dialog;
    }

    public void showResult(CqeResult result) {
        String text = result != null ? result.explanation() : null;
        if (text == null || text.trim().isEmpty()) {
            showDefaultExplanation();
        } else {
            m_text.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    public void showDefaultExplanation() {
        m_text.setText(m_defaultExplanation);
    }
}
