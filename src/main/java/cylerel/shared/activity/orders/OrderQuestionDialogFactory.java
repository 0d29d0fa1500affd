package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;

import java.util.List;

import cylerel.app.R;
import dialogs.QuestionDialog;
import res.Drawables;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * Builds the dialog of an order question: the message texts (one a line, HTML when the question
 * allows it, then its links), the title (else Warning / Error), one button per answer label (up to
 * three) and the options to pick from, if any. What an answer does is the subclass's
 * createAnswerListener.
 */
public abstract class OrderQuestionDialogFactory {
    public final String[] labels;
    public final String[] options;
    public final List messageIds;
    public final List messageTexts;
    public final List warningCodes;
    public final String title;
    public final boolean error;
    public final boolean allowsHtml;
    public final List links;
    public final boolean cancelable;

    public OrderQuestionDialogFactory(String[] labels, String[] options, List messageIds, List messageTexts, List warningCodes, String title,
                                      boolean error, boolean allowsHtml, List links, boolean cancelable) {
        this.labels = labels;
        this.options = options;
        this.messageIds = messageIds;
        this.messageTexts = messageTexts;
        this.warningCodes = warningCodes;
        this.title = title;
        this.error = error;
        this.allowsHtml = allowsHtml;
        this.links = links;
        this.cancelable = cancelable;
    }

    public abstract QuestionDialog.AnswerListener createAnswerListener(QuestionDialog dialog);

    public List messageIds() {
        return messageIds;
    }

    /** The option picked in the dialog, null when the question offers none. */
    public String selectedOption(QuestionDialog dialog) {
        return dialog.selectedOption();
    }

    public Dialog createDialog(Activity activity, int dialogType, boolean reattached) {
        String key = messageIds != null ? android.text.TextUtils.join(",", messageIds) : null;
        QuestionDialog dialog = new QuestionDialog(activity, dialogType, key, cancelable, reattached, Drawables.WARNING_ICON, null, false);
        StringBuilder text = new StringBuilder();
        String separator = allowsHtml ? "<br>" : "\n";
        if (messageTexts != null) {
            for (Object line : messageTexts) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(line);
            }
        }
        if (links != null) {
            for (Object link : links) {
                text.append(separator).append(link);
            }
        }
        dialog.setMessage(allowsHtml ? Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_COMPACT) : text.toString());
        dialog.setTitle(StringUtils.isNotEmpty(title) ? title : ResourceStrings.getString(error ? R.string.ERROR : R.string.WARNING));
        String[] buttons = labels != null && labels.length > 0 ? labels : new String[]{QuestionDialog.OK_BUTTON};
        dialog.setButtons(buttons[0], buttons.length > 1 ? buttons[1] : null, buttons.length > 2 ? buttons[2] : null, createAnswerListener(dialog));
        dialog.setOptions(options);
        return dialog;
    }
}
