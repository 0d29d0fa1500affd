/*
 * Builds its whole view tree in the constructor, so setTitle, setMessage and setDescription act at
 * once, at any time. The views stack vertically: title, message, description, the optional
 * inflated content, then the button row. Constructor ids choose what shows: 0 or NO_BUTTON as
 * titleId hides the title, 0 gives the platform's OK or Cancel text, and NO_BUTTON leaves a button
 * out. OK dismisses the dialog and then runs onOk. Cancel calls cancel(), which runs onCancel
 * through the cancel listener. onDismiss runs through the dismiss listener when the dialog closes.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylerel.app.R;
import strings.ResourceStrings;

/**
 * The app's message dialog: a title, a message, an optional description, the content of
 * getLayoutId() (if a subclass gives one) and up to two buttons (OK, Cancel). A button whose
 * text id is Integer.MAX_VALUE is not shown. OK runs onOk, Cancel and Back run onCancel; both
 * close the dialog.
 */
public class BaseTwsDialog extends Dialog {

    /**
     * Integer.MAX_VALUE used as a marker. As okId or cancelId it drops that button; as titleId it
     * hides the title.
     */
    public static final int NO_BUTTON = Integer.MAX_VALUE;

    public final Activity activity;
    public final LinearLayout m_root;
    public final TextView m_title;
    public final TextView m_message;
    public final TextView m_description;
    public final LinearLayout m_buttons;
    public View m_contentView;
    public final Runnable m_onOk;
    public final Runnable m_onCancel;
    public final Runnable m_onDismiss;

    public BaseTwsDialog(Activity activity, String message, CharSequence description, int titleId, int okId, int cancelId,
                         Runnable onOk, Runnable onCancel, Runnable onDismiss) {
        super(activity);
        this.activity = activity;
        setOwnerActivity(activity);
        m_onOk = onOk;
        m_onCancel = onCancel;
        m_onDismiss = onDismiss;
        // A window feature must be requested before content is set, and setContentView comes only
        // at the end of this constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = dp(16);
        m_root = new LinearLayout(activity);
        m_root.setOrientation(LinearLayout.VERTICAL);
        m_root.setPadding(pad, pad, pad, pad);

        m_title = new TextView(activity);
        m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        m_root.addView(m_title);
        // Both 0 and NO_BUTTON mean no title. The TextView is still added, but hidden, so setTitle
        // can show it later.
        if (titleId != 0 && titleId != NO_BUTTON) {
            m_title.setText(ResourceStrings.getString(titleId));
        } else {
            m_title.setVisibility(View.GONE);
        }

        m_message = new TextView(activity);
        m_message.setId(R.id.messageText);
        m_message.setPadding(0, pad / 2, 0, 0);
        m_root.addView(m_message);
        // An empty or null message hides its view, so no blank gap is left.
        setMessage(message);

        m_description = new TextView(activity);
        m_root.addView(m_description);
        setDescription(description);

        // Called from the constructor, so an override runs before the subclass's own fields are
        // assigned and must not rely on them.
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            // Inflated with m_root as parent but not attached, so the root's LinearLayout params
            // apply; addView then attaches it.
            m_contentView = LayoutInflater.from(activity).inflate(layoutId, m_root, false);
            m_root.addView(m_contentView);
        }

        m_buttons = new LinearLayout(activity);
        m_buttons.setOrientation(LinearLayout.HORIZONTAL);
        m_root.addView(m_buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (okId != NO_BUTTON) {
            addButton(okId == 0 ? activity.getString(android.R.string.ok) : ResourceStrings.getString(okId), v -> {
                // Closes the dialog first, then runs onOk if one was given.
                dismiss();
                if (m_onOk != null) {
                    m_onOk.run();
                }
            });
        }
        if (cancelId != NO_BUTTON) {
            // cancel() rather than dismiss(), so the cancel listener below runs onCancel, just as
            // it does for Back.
            addButton(cancelId == 0 ? activity.getString(android.R.string.cancel) : ResourceStrings.getString(cancelId), v -> cancel());
        }
        setOnCancelListener(d -> {
            if (m_onCancel != null) {
                m_onCancel.run();
            }
        });
        setOnDismissListener(d -> {
            if (m_onDismiss != null) {
                m_onDismiss.run();
            }
        });
        setContentView(m_root);
    }

    /** Layout of the dialog's own content (below the message); 0 for none. */
    public int getLayoutId() {
        return 0;
    }

    /** The dialog's whole view (title, message, content, buttons). */
    public View getContentView() {
        return m_root;
    }

    public ViewGroup getButtonsContainer() {
        return m_buttons;
    }

    public Button addButton(CharSequence text, View.OnClickListener listener) {
        Button b = new Button(activity);
        b.setText(text);
        b.setOnClickListener(listener);
        // Width 0 with weight 1 makes the buttons share the row equally, e.g. two buttons take
        // half each.
        m_buttons.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    @Override
    public void setTitle(CharSequence title) {
        m_title.setText(title);
        // Overrides Dialog's title, since the window title is turned off; the title goes into this
        // TextView instead, and an empty title hides it.
        m_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        m_message.setText(message);
        m_message.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setDescription(CharSequence description) {
        m_description.setText(description);
        m_description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    public int dp(int value) {
        // Converts dp to pixels with the screen density, e.g. dp(16) gives 32 at density 2.0. The
        // cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
