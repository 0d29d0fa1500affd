/*
 * Builds a custom bottom bar from one of two inflated layouts and animates its content in and out
 * by vertical scale. The static create method picks the layout and the action button id. The
 * fluent setters then fill in the message, action, close and copy behaviour on the inflated view,
 * and each button handler runs its work and then dismisses the bar. show is gated by a control
 * flag and by the clipboard state of the copy text, so setCopyable must run before show for that
 * check to see it.
 */
package cylerel.shared.ui.component;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import control.ControlFlags;

import dialogs.ClipboardUtils;

import resources.LayoutIds;
import resources.ViewIds;

import util.StringUtils;

public class ActionSnackbar extends BaseTransientBottomBar {

    /**
     * Content animation: the view grows from zero to full height on entry and shrinks back to zero
     * on exit, each starting after the given delay and lasting the given duration.
     */
    public static class SnackbarContentCallback implements ContentViewCallback {
        public View contentView;

        public SnackbarContentCallback(View contentView) {
            this.contentView = contentView;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 0f);
            // Once the view is fully scaled in, layout is requested again so the content is
            // measured at its final size.
            ViewCompat.animate(contentView)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .withEndAction(() -> relayout());
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 1f);
            ViewCompat.animate(contentView).scaleY(0f).setDuration(duration).setStartDelay(delay);
        }

        public final void relayout() {
            contentView.requestLayout();
        }
    }

    /**
     * Id of the button that setAction configures; create picks the alternate id when useLocalImage
     * is true.
     */
    public final int actionButtonId;
    /**
     * Both copy fields are set by setCopyable and read by show.
     */
    public boolean copyEnabled;
    public String copyText;

    public ActionSnackbar(ViewGroup parent, View content, ContentViewCallback contentViewCallback, int actionButtonId) {
        super(parent, content, contentViewCallback);
        this.actionButtonId = actionButtonId;
    }

    public static int defaultDuration = 5000;

    public static ActionSnackbar create(ViewGroup parent, int duration, boolean hideCloseIcon, boolean useLocalImage) {
        LayoutInflater tapTickerLayout = LayoutInflater.from(parent.getContext());
        // The no-close layout is used when hideCloseIcon is true, so the close icon exists only in
        // the other layout, which is why the tinting below is guarded.
        int layoutId = hideCloseIcon ? LayoutIds.actionSnackbarNoClose : LayoutIds.actionSnackbar;
        int actionButtonId = useLocalImage ? ViewIds.altActionButton : ViewIds.actionButton;

        View view = tapTickerLayout.inflate(layoutId, parent, false);

        if (!hideCloseIcon) {
            // The close icon takes the message text's color state list, so it follows the text
            // color in every state.
            ColorStateList textColor = ((TextView)view.findViewById(ViewIds.messageText)).getTextColors();
            ((ImageView) view.findViewById(ViewIds.closeIcon)).setImageTintList(textColor);
        }

        SnackbarContentCallback callback = new SnackbarContentCallback(view);

        ActionSnackbar actionSnackbar = new ActionSnackbar(parent, view, callback, actionButtonId);
        // Padding on the bar's root view is cleared, so the inflated layout controls its own
        // spacing.
        actionSnackbar.getView().setPadding(0, 0, 0, 0);
        actionSnackbar.setDuration(duration);
        return actionSnackbar;
    }

    public ActionSnackbar setAction(CharSequence text, View.OnClickListener clickListener) {
        Button actionButton = getView().findViewById(actionButtonId);
        actionButton.setText(text);
        // The action button stays hidden until an action is set.
        actionButton.setVisibility(View.VISIBLE);
        // The caller's listener runs first, then the bar dismisses itself.
        actionButton.setOnClickListener(view -> {
            clickListener.onClick(view);
            dismiss();
        });
        return this;
    }

    public ActionSnackbar setMessage(CharSequence text) {
        ((TextView) getView().findViewById(ViewIds.messageText)).setText(text);
        return this;
    }

    /**
     * Used by the close icon: runs the caller's listener with the clicked view, then dismisses.
     */
    public final void onActionClicked(View.OnClickListener clickListener, View self) {
        clickListener.onClick(self);
        dismiss();
    }

    public ActionSnackbar setCloseListener(View.OnClickListener clickListener) {
        (getView().findViewById(ViewIds.closeIcon)).setOnClickListener(view ->
                onActionClicked(clickListener, view ));
        return this;
    }

    public final void onCopyClicked(String text, View self) {
        ClipboardUtils.copy(text);
        dismiss();
    }

    /**
     * The fields are stored even when enable is false or the button is absent, so show still
     * consults them; the click listener copies the text and then dismisses.
     */
    public ActionSnackbar setCopyable(boolean enable, String text) {
        copyEnabled = enable;
        copyText = text;
        View copyButton = getView().findViewById(ViewIds.actionButton);
        if (enable && copyButton != null) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(view ->
                    onCopyClicked(text, view));
        }
        return this;
    }

    @Override
    public void show() {
        // Nothing is shown when the snackbars control flag returns false.
        if (!ControlFlags.snackbarsEnabled.get(true)) {
            return;
        }

        // Showing is also skipped when copying is enabled, the text is non-blank and
        // ClipboardUtils reports that the text is already copied.
        if (copyEnabled && StringUtils.isNotBlank(copyText) && ClipboardUtils.isCopied(copyText)) {
            return;
        }

        super.show();
    }
}
