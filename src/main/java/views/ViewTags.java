package views;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import cylerel.shared.util.BaseUIUtil;

/** Test-automation tags of views and dialogs (the automation id BaseUIUtil.setTestId sets). */
public final class ViewTags {
    private ViewTags() {
    }

    public static void tagView(View view, String tag) {
        BaseUIUtil.setTestId(view, tag);
    }

    /** Tags the dialog's window content (its decor view). */
    public static void tagDialog(Dialog dialog, String tag) {
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            tagView(window.getDecorView(), tag);
        }
    }
}
