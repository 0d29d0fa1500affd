package ui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A dialog an activity shows under a dialog id (Activity.showDialog). Its buttons run plain
 * actions; getDialogTitle is the title it shows.
 */
public class ActivityDialog extends AlertDialog {
    public final int dialogId;
    private CharSequence m_title;

    public ActivityDialog(Activity owner, int dialogId) {
        super(owner);
        this.dialogId = dialogId;
        setOwnerActivity(owner);
    }

    @Override
    public void setTitle(CharSequence title) {
        m_title = title;
        super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public void setPositiveButton(CharSequence text, Runnable action) {
        setButton(BUTTON_POSITIVE, text, (d, which) -> {
            if (action != null) {
                action.run();
            }
        });
    }

    public void setNegativeButton(CharSequence text, Runnable action) {
        setButton(BUTTON_NEGATIVE, text, (d, which) -> {
            if (action != null) {
                action.run();
            }
        });
    }

    public String getDialogTitle() {
        return m_title == null ? "" : m_title.toString();
    }
}
