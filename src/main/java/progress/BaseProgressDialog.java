package progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The login progress dialog: a message over a progress bar (animating while indeterminate, else
 * showing the value set) with a cancel button. Cancelling, by the button or by back when
 * cancelable, tells the listener.
 */
public class BaseProgressDialog extends AlertDialog {

    /** Told when the user cancels, or opens a link the dialog shows. */
    public interface Listener {
        void onCancel(DialogInterface dialog);

        void onLinkClicked(DialogInterface dialog, String url);
    }

    public final Listener listener;
    public final ProgressBar progressBar;
    public final TextView messageView;

    public BaseProgressDialog(Activity activity, String message, boolean indeterminate, boolean cancelable, int cancelTextRes, Listener listener) {
        super(activity);
        this.listener = listener;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setText(message);
        content.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setMax(100);
        content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        if (cancelTextRes != 0) {
            setButton(BUTTON_NEGATIVE, activity.getString(cancelTextRes), (d, which) -> d.cancel());
        }
        setOnCancelListener(d -> {
            if (this.listener != null) {
                this.listener.onCancel(d);
            }
        });
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /** Shows progress from 0 to 100; the bar stops animating once a value is set. */
    public void setProgressValue(int value) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(value);
    }
}
