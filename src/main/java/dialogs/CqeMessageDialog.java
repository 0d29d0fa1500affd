package dialogs;

import android.app.Activity;

import cqeservice.CqeMessage;
import cylerel.shared.util.BaseUIUtil;
import util.ErrorInfo;

/**
 * A message with the content service's (CQE) explanation under it: the explanation shows as loading
 * until setCqeMessage or showError. OK (or cancel) closes it and runs the hide action.
 */
public class CqeMessageDialog extends QuestionDialog {
    public final ErrorInfo cqeInfo;

    public CqeMessageDialog(Activity activity, ErrorInfo cqeInfo) {
        super(activity, 0, cqeInfo != null ? cqeInfo.serviceId() : null, true, false, 0, null, cqeInfo != null);
        this.cqeInfo = cqeInfo;
    }

    public static CqeMessageDialog create(Activity activity, String text, CqeMessage cqeMessage, Runnable onHide, ErrorInfo cqeInfo) {
        CqeMessageDialog dialog = new CqeMessageDialog(activity, cqeInfo);
        dialog.setMessage(BaseUIUtil.formatMessage(text));
        dialog.setButtons(OK_BUTTON, null, null, answer -> {
            if (onHide != null) {
                onHide.run();
            }
        });
        if (onHide != null) {
            dialog.setOnCancelListener(d -> onHide.run());
        }
        dialog.showCqeText(cqeMessage);
        return dialog;
    }

    public void setCqeMessage(CqeMessage cqeMessage) {
        showCqeText(cqeMessage);
    }

    public void showError() {
        showCqeError();
    }
}
