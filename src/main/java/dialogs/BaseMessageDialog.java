/*
 * Keeps a message dialog's texts, icon, labels and actions in public fields until onCreate builds
 * the views from them. Values set after the views are built are not reflected in them. The layout
 * is a vertical column: an optional header, then the message in a scroll view that takes the
 * remaining height, then a row with the negative button and then the positive one. Each button
 * runs its action and then dismisses.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import strings.ResourceStrings;
import util.StringUtils;

/**
 * A message dialog: an optional title (with icon), the message and up to two buttons (negative,
 * positive). Texts and buttons may be set before the dialog is shown; its views are built in
 * onCreate. A button runs its action (if any) and closes the dialog. dialogId names the dialog
 * for its owner; htmlMessage shows the message as HTML, selectable lets the user copy it.
 */
public class BaseMessageDialog extends Dialog {
    public final Activity activity;
    public final int dialogId;
    /**
     * Fixed at construction: it decides how setMessageText converts the text it is given.
     */
    public final boolean htmlMessage;
    public final boolean selectable;
    public String titleText;
    public Integer titleIcon;
    public CharSequence messageText;
    public String positiveLabel;
    public Runnable positiveAction;
    public String negativeLabel;
    public Runnable negativeAction;

    public BaseMessageDialog(Activity activity, int dialogId, boolean htmlMessage, boolean selectable) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
        this.htmlMessage = htmlMessage;
        this.selectable = selectable;
    }

    public int getDialogId() {
        return dialogId;
    }

    public void setMessageText(String message) {
        // With htmlMessage the string is parsed by fromHtml in compact mode. Otherwise the plain
        // string is kept, and null stays null.
        messageText = message == null ? null : htmlMessage ? Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT) : message;
    }

    public void setMessageText(int stringId) {
        setMessageText(ResourceStrings.getString(stringId));
    }

    /** The title and the icon shown before it (null: none). */
    public void setTitleText(String title, Integer iconRes) {
        titleText = title;
        titleIcon = iconRes;
    }

    /** A null label hides the button. */
    public void setPositiveButton(String label, Runnable action) {
        positiveLabel = label;
        positiveAction = action;
    }

    public void setNegativeButton(String label, Runnable action) {
        negativeLabel = label;
        negativeAction = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16dp in pixels for this screen's density, e.g. 16 * 2.0 = 32px at density 2. Half of it
        // pads the message and separates the icon from the title.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // The header is built only for a non-empty title, so an icon set without a title is never
        // shown.
        if (StringUtils.isNotEmpty(titleText)) {
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            if (titleIcon != null) {
                ImageView icon = new ImageView(activity);
                icon.setImageResource(titleIcon);
                icon.setPadding(0, 0, pad / 2, 0);
                header.addView(icon);
            }
            TextView title = new TextView(activity);
            title.setTextSize(18);
            title.setText(titleText);
            header.addView(title);
            root.addView(header);
        }
        TextView message = new TextView(activity);
        message.setPadding(0, pad / 2, 0, pad / 2);
        message.setText(messageText);
        // When selectable is true, the user can select and copy the message text.
        message.setTextIsSelectable(selectable);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(message);
        // Height 0 with weight 1 lets the scroll view fill the space the header and buttons leave.
        // A long message then scrolls while the buttons stay in view.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Negative is added first, so it sits to the left of positive.
        addButton(buttons, negativeLabel, negativeAction);
        addButton(buttons, positiveLabel, positiveAction);
        root.addView(buttons);
        setContentView(root);
    }

    private void addButton(LinearLayout row, String label, Runnable action) {
        // A null label means no button, even if an action was set.
        if (label == null) {
            return;
        }
        Button button = new Button(activity);
        button.setText(label);
        // The action runs before the dismiss. A button without an action still closes the dialog.
        button.setOnClickListener((View v) -> {
            if (action != null) {
                action.run();
            }
            dismiss();
        });
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
}
