package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cqeservice.CqeMessage;
import cylerel.app.R;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * A question about an order (a warning, or a message with answers): icon and title, the message,
 * an optional section with the content service's (CQE) explanation, optional options to pick one
 * of, and the answer buttons. Pressing a button closes the dialog and gives its label to the
 * AnswerListener. The key names what the question is about (e.g. the warning id).
 */
public class QuestionDialog extends Dialog {
    /** Label of the single button of a warning. */
    public static final String OK_BUTTON = ResourceStrings.getString(R.string.OK);

    public interface AnswerListener {
        void onAnswer(String answer);
    }

    public final Activity activity;
    public final int dialogId;
    public final String key;
    public final boolean reattached;
    public final TextView titleView;
    public final TextView messageView;
    public final TextView cqeView;
    public final RadioGroup optionsGroup;
    public final LinearLayout buttonsRow;
    public String[] options;

    public QuestionDialog(Activity activity, int dialogId, String key, boolean cancelable, boolean reattached, int iconRes, CharSequence description, boolean hasCqe) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
        this.key = key;
        this.reattached = reattached;
        setCancelable(cancelable);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        if (iconRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconRes);
            icon.setPadding(0, 0, pad / 2, 0);
            header.addView(icon);
        }
        titleView = new TextView(activity);
        titleView.setTextSize(18);
        header.addView(titleView);
        root.addView(header);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(activity);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        body.addView(messageView);
        if (description != null) {
            TextView descriptionView = new TextView(activity);
            descriptionView.setText(description);
            body.addView(descriptionView);
        }
        cqeView = new TextView(activity);
        cqeView.setPadding(0, pad / 2, 0, 0);
        // The explanation is asked for separately: shown as loading until it arrives or fails.
        cqeView.setText(ResourceStrings.getString(R.string.LOADING));
        cqeView.setVisibility(hasCqe ? View.VISIBLE : View.GONE);
        body.addView(cqeView);
        optionsGroup = new RadioGroup(activity);
        optionsGroup.setVisibility(View.GONE);
        body.addView(optionsGroup);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        buttonsRow = new LinearLayout(activity);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttonsRow);
        setContentView(root);
    }

    public String getKey() {
        return key;
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(StringUtils.isNotEmpty(title != null ? title.toString() : null) ? View.VISIBLE : View.GONE);
    }

    /** One button per non-empty label, in this order; each closes the dialog and answers its label. */
    public void setButtons(String first, String second, String third, AnswerListener listener) {
        buttonsRow.removeAllViews();
        for (String label : new String[]{first, second, third}) {
            if (StringUtils.isEmpty(label)) {
                continue;
            }
            Button button = new Button(getContext());
            button.setText(label);
            button.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onAnswer(label);
                }
            });
            buttonsRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Options to pick one of (radio buttons); the first is picked at start. */
    public void setOptions(String[] options) {
        this.options = options;
        optionsGroup.removeAllViews();
        if (options == null || options.length == 0) {
            optionsGroup.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < options.length; i++) {
            RadioButton radio = new RadioButton(getContext());
            radio.setId(i + 1);
            radio.setText(options[i]);
            optionsGroup.addView(radio);
        }
        optionsGroup.check(1);
        optionsGroup.setVisibility(View.VISIBLE);
    }

    /** The option picked, null when the question has none. */
    public String selectedOption() {
        int id = optionsGroup.getCheckedRadioButtonId();
        return options != null && id > 0 && id <= options.length ? options[id - 1] : null;
    }

    /** The explanation arrived: shown (HTML allowed) under the message; null keeps it loading. */
    public void showCqeText(CqeMessage message) {
        if (message == null) {
            return;
        }
        cqeView.setVisibility(View.VISIBLE);
        String text = message.text();
        cqeView.setText(text != null ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : message.title());
    }

    public void showCqeError() {
        cqeView.setVisibility(View.VISIBLE);
        cqeView.setText(ResourceStrings.getString(R.string.LOADING_FAILED));
    }
}
