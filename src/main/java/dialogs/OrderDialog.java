/*
 * Builds a prompt dialog on the base dialog's root layout: a hidden header at the top, then
 * optional inflated content, a hidden link and a check box, each placed just above the button row.
 * Callers fill it through setHeader, setMessage, setLink and setButtons. A button press goes
 * through select, which dismisses first when auto dismiss is on and then tells the listener. The
 * check box state, plus whatever the save-state listener adds, goes into the saved-state bundle
 * and is read back on restore.
 */
package dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cylerel.app.R;

/**
 * A dialog asking the user about an order (or a server prompt): a header, the message, an
 * optional "more info" link, a check box (e.g. "don't show again") and one button per option.
 * Picking an option tells the listener and, unless auto dismiss is off, closes the dialog.
 */
public class OrderDialog extends BaseTwsDialog {

    /** Hears the option picked. */
    public interface OrderDialogListener {
        void onSelected(String option);
    }

    /** Adds the dialog's own state to its saved state. */
    public interface SaveStateListener {
        void onSaveState(Bundle outState);
    }

    public final int state;
    public final String promptId;
    public final boolean showingCopyText;
    public final int layout;
    public final List<String> options;
    public final boolean multi;
    public final TextView m_header;
    public final TextView m_link;
    public final CheckBox m_checkBox;
    public boolean m_autoDismiss = true;
    public boolean m_wasShown;
    public SaveStateListener m_saveStateListener;
    public OrderDialogListener m_listener;
    public List<String> m_secondaryOptions = new ArrayList<>();

    public OrderDialog(Activity activity, int state, String promptId, boolean cancelable, boolean showingCopyText,
                       int layout, List<String> options, boolean multi) {
        // The base dialog gets no title, message or buttons (NO_BUTTON for both); this class adds
        // its own views and buttons.
        super(activity, null, null, 0, NO_BUTTON, NO_BUTTON, null, null, null);
        this.state = state;
        this.promptId = promptId;
        this.showingCopyText = showingCopyText;
        this.layout = layout;
        // Copied, so later changes to the caller's list don't reach this dialog; null becomes an
        // empty list.
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
        this.multi = multi;
        setCancelable(cancelable);

        m_header = new TextView(activity);
        // Index 0 puts the header above everything the base dialog's root already holds.
        m_root.addView(m_header, 0);
        m_header.setVisibility(View.GONE);

        if (layout != 0) {
            View content = LayoutInflater.from(activity).inflate(layout, m_root, false);
            // Each view is inserted at the buttons' current index, so content, link and check box
            // end up in that order directly above the buttons.
            m_root.addView(content, m_root.indexOfChild(m_buttons));
        }

        m_link = new TextView(activity);
        m_link.setVisibility(View.GONE);
        m_root.addView(m_link, m_root.indexOfChild(m_buttons));

        m_checkBox = new CheckBox(activity);
        m_checkBox.setId(R.id.dialog_check_box);
        // The box is visible only when showingCopyText is set, but isChecked still reads it while
        // hidden.
        m_checkBox.setVisibility(showingCopyText ? View.VISIBLE : View.GONE);
        m_root.addView(m_checkBox, m_root.indexOfChild(m_buttons));
    }

    public String getPromptId() {
        return promptId;
    }

    public int getState() {
        return state;
    }

    public void setHeader(CharSequence header) {
        m_header.setText(header);
        m_header.setVisibility(TextUtils.isEmpty(header) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    public void setLink(CharSequence link, boolean clickable) {
        m_link.setText(link);
        m_link.setVisibility(TextUtils.isEmpty(link) ? View.GONE : View.VISIBLE);
        if (clickable) {
            m_link.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public boolean isChecked() {
        return m_checkBox.isChecked();
    }

    public void setAutoDismiss(boolean autoDismiss) {
        m_autoDismiss = autoDismiss;
    }

    public void setSaveStateListener(SaveStateListener listener) {
        m_saveStateListener = listener;
    }

    /** One button per option (secondary options after them); defaultOption is shown first. */
    public void setButtons(List<String> options, List<String> secondaryOptions, String defaultOption, OrderDialogListener listener) {
        m_listener = listener;
        m_secondaryOptions = secondaryOptions != null ? new ArrayList<>(secondaryOptions) : new ArrayList<>();
        m_buttons.removeAllViews();
        // More than two options stack the buttons vertically, and two or fewer (or null) keep them
        // in a row. Only options counts here, not the secondary options or the default.
        m_buttons.setOrientation(options != null && options.size() > 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        List<String> all = new ArrayList<>();
        // The default comes first and the loop skips options already present, but secondary
        // options are appended without that check; e.g. default B, options [A, B], secondary [C]
        // give B, A, C.
        if (defaultOption != null) {
            all.add(defaultOption);
        }
        if (options != null) {
            for (String o : options) {
                if (!all.contains(o)) {
                    all.add(o);
                }
            }
        }
        all.addAll(m_secondaryOptions);
        for (String option : all) {
            Button b = addButton(option, v -> select(option));
            b.setTag(option);
        }
    }

    public void select(String option) {
        // The dismiss comes before the listener call, so with auto dismiss on the listener runs
        // after the dialog is already closed.
        if (m_autoDismiss) {
            dismiss();
        }
        if (m_listener != null) {
            m_listener.onSelected(option);
        }
    }

    /** Re-reads what the dialog shows (after the screen was recreated). */
    public void refresh() {
        getContentView().requestLayout();
        getContentView().invalidate();
    }

    public boolean wasShown() {
        return m_wasShown;
    }

    @Override
    public void show() {
        super.show();
        // Set only after the base show returns, and it stays true after the dialog is dismissed.
        m_wasShown = true;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle out = super.onSaveInstanceState();
        out.putBoolean("cylerel.order.dialog.checked", isChecked());
        if (m_saveStateListener != null) {
            m_saveStateListener.onSaveState(out);
        }
        return out;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle without the key restores the box unchecked.
        m_checkBox.setChecked(savedInstanceState.getBoolean("cylerel.order.dialog.checked", false));
    }
}
