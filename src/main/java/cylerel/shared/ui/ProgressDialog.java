package cylerel.shared.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import progress.BaseProgressDialog;

/**
 * Progress dialog whose message may hold links (HTML anchors): a tapped link goes to the
 * listener instead of a browser. Also the plain spinning progress dialog of the subscriptions.
 */
public class ProgressDialog extends BaseProgressDialog {

    /** Told when the user cancels or taps a link of the message. */
    public interface Listener extends BaseProgressDialog.Listener {
    }

    /**
     * A plain, indeterminate progress dialog; themeResId is the progress dialog theme (the
     * dialog keeps the activity's theme when it is 0).
     */
    public ProgressDialog(Activity activity, int themeResId) {
        super(activity, "", true, false, 0, null);
    }

    public ProgressDialog(Activity activity, String message, boolean indeterminate, boolean cancelable,
                          int cancelTextRes, Listener listener) {
        super(activity, message, indeterminate, cancelable, cancelTextRes, listener);
        setMessage(message);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * The message is read as HTML; its links report to the listener.
     */
    @Override
    public void setMessage(CharSequence message) {
        if (message == null) {
            super.setMessage("");
            return;
        }
        Spannable text = new SpannableString(Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_COMPACT));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan link : links) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onLinkClicked(ProgressDialog.this, link.getURL());
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setMessage(text);
        if (links.length > 0) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
