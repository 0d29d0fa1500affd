package cylerel.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A tooltip bubble shown in a popup next to an anchor view. It closes on a tap outside, on
 * dismiss() or hide(); a close action runs when the user closes it, a dismiss listener whenever
 * it goes away. Showing it marks its type as shown.
 */
public abstract class Tooltip {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context m_context;
    private final TooltipType m_type;
    private final int m_gravity;
    private PopupWindow m_popup;
    private Runnable m_onCloseAction;
    private OnDismissListener m_onDismissListener;

    protected Tooltip(Context context, TooltipType type, int gravity) {
        m_context = context;
        m_type = type;
        m_gravity = gravity;
        TooltipType.init(context);
    }

    public Context getContext() {
        return m_context;
    }

    public TooltipType getType() {
        return m_type;
    }

    /**
     * The bubble's content, built once.
     */
    public abstract View getContentView();

    public void setOnCloseAction(Runnable action) {
        m_onCloseAction = action;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        m_onDismissListener = listener;
    }

    public boolean isShowing() {
        return m_popup != null && m_popup.isShowing();
    }

    /**
     * Shows the bubble below the anchor, aligned by the tooltip's gravity.
     */
    public void show(View anchor) {
        if (anchor == null || isShowing()) {
            return;
        }
        m_popup = new PopupWindow(getContentView(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        m_popup.setOutsideTouchable(true);
        m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_popup.setOnDismissListener(this::onPopupDismissed);
        m_popup.showAsDropDown(anchor, 0, 0, (m_gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0
            ? m_gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK : Gravity.START);
        if (m_type != null) {
            m_type.markShown();
        }
    }

    /** Shows the bubble at the anchor inside the given container (an anchor in a dialog or sheet); the container when there is no anchor. */
    public void show(android.view.ViewGroup container, View anchor) {
        show(anchor != null ? anchor : container);
    }

    /**
     * Closed by the user: the close action runs.
     */
    public void dismiss() {
        Runnable action = m_onCloseAction;
        hide();
        if (action != null) {
            action.run();
        }
    }

    /**
     * Removed without the user (screen stopped).
     */
    public void hide() {
        if (m_popup != null && m_popup.isShowing()) {
            PopupWindow popup = m_popup;
            m_popup = null;
            popup.dismiss();
        }
    }

    private void onPopupDismissed() {
        Runnable closeAction = m_popup != null ? m_onCloseAction : null;
        m_popup = null;
        OnDismissListener listener = m_onDismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
        if (closeAction != null) {
            closeAction.run();
        }
    }
}
