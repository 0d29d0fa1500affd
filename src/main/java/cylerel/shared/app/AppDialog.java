package cylerel.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * The app's dialog: a themed Dialog whose content view is given with setView and read back with
 * getDialogView (subclasses look their widgets up in it).
 */
public class AppDialog extends Dialog {
    private View m_dialogView;

    public AppDialog(Context context) {
        super(context);
    }

    public AppDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Makes the view the dialog's content. */
    public void setView(View view) {
        m_dialogView = view;
        setContentView(view);
    }

    public View getDialogView() {
        return m_dialogView;
    }
}
