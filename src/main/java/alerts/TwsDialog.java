package alerts;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A message dialog of the app identified by its dialog id (the ids ClipboardUtils suppresses):
 * a message and up to three buttons, each running its action (may be null) and closing the dialog.
 */
public class TwsDialog extends AlertDialog {
    private final int m_dialogId;
    private final TextView m_messageView;

    public TwsDialog(Context context, int dialogId, boolean cancelable, boolean cancelOnTouchOutside) {
        super(context);
        m_dialogId = dialogId;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        m_messageView = new TextView(context);
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        m_messageView.setPadding(pad, pad, pad, 0);
        setView(m_messageView);
    }

    public TextView messageView() {
        return m_messageView;
    }

    public void setMessage(int messageRes) {
        m_messageView.setText(messageRes);
    }

    public void setPositiveAction(CharSequence text, Runnable action) {
        setButton(BUTTON_POSITIVE, text, (d, which) -> run(action));
    }

    public void setNegativeAction(CharSequence text, Runnable action) {
        setButton(BUTTON_NEGATIVE, text, (d, which) -> run(action));
    }

    public void setNeutralAction(CharSequence text, Runnable action) {
        setButton(BUTTON_NEUTRAL, text, (d, which) -> run(action));
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    @Override
    public String toString() {
        return "TwsDialog[" + m_dialogId + "]";
    }
}
