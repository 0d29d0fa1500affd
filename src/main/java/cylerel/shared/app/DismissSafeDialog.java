/*
 * Dialog base that refuses to show or dismiss once its owning activity reports itself finished,
 * logging the attempt with a stack trace instead. Around the real show and dismiss it notifies
 * BaseUIUtil with the window's decor view, after showing and before dismissing.
 */
package cylerel.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import cylerel.shared.activity.base.StatesProvider;
import cylerel.shared.util.BaseUIUtil;

import java.util.Arrays;

abstract public class DismissSafeDialog extends Dialog {
    public DismissSafeDialog(Context context) {
        super(context);
    }

    /**
     * Only contexts that implement StatesProvider can be judged finished; any other context counts
     * as still usable and returns false.
     */
    public static boolean isActivityFinished(Context c) {
        if (c instanceof StatesProvider) {
            StatesProvider statesProvider = (StatesProvider) c;
            if (statesProvider.states().isFinished()) {
                utils.LogUtils.logError("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
                return true;
            }
        }
        return false;
    }

    public boolean isFinishedActivity() {
        return isActivityFinished(getContext());
    }

    @Override // android.app.Dialog
    public void dismiss() {
        if (isFinishedActivity()) {
            return;
        }
        Window w = getWindow();
        if (w != null) {
            BaseUIUtil.onDialogHide(w.getDecorView());
        }
        super.dismiss();
    }

    @Override // android.app.Dialog
    public void show() {
        if (isFinishedActivity()) {
            return;
        }
        super.show();
        Window w = getWindow();
        if (w != null) {
            BaseUIUtil.onDialogShow(w.getDecorView());
        }
    }
}
