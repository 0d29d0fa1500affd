package cylerel.shared.ui.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Slide-to-submit control of the order ticket: dragging the thumb to the end submits; in tap
 * mode a tap submits, asking for confirmation. After submitting it shows the progress text until
 * reset.
 */
public class TwsSlider extends FrameLayout {

    public interface OnSubmitListener {
        void onSubmit(android.view.View view);

        void onSubmitWithConfirmation(android.view.View view);
    }

    /** Share of the width the thumb must travel to submit. */
    public static final float SUBMIT_FRACTION = 0.85f;

    private final ImageView m_thumb;
    private final TextView m_label;
    private OnSubmitListener m_listener;
    private boolean m_tapMode;
    private boolean m_submitted;
    private String m_idleText = "";
    private String m_progressText = "";
    private float m_downX;
    private boolean m_dragging;

    public TwsSlider(Context context) {
        this(context, null);
    }

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_label = new TextView(context);
        m_label.setGravity(Gravity.CENTER);
        // readable over the side's coloured track (OrderEntryDataHolder.styleSlider)
        m_label.setTextColor(android.graphics.Color.WHITE);
        addView(m_label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        m_thumb = new ImageView(context);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(m_thumb, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        setClickable(true);
    }

    /** A disabled slider is dimmed (a submitted one keeps its look while its progress shows). */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled || m_submitted ? 1f : 0.4f);
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        m_listener = listener;
    }

    public void setTapMode(boolean tapMode) {
        m_tapMode = tapMode;
    }

    public void setDrawable(Drawable drawable) {
        m_thumb.setImageDrawable(drawable);
    }

    public void setThumbColor(int color) {
        m_thumb.setImageTintList(ColorStateList.valueOf(color));
    }

    public void setTrackDrawable(Drawable drawable) {
        setBackground(drawable);
    }

    public void setIdleText(String text) {
        m_idleText = text != null ? text : "";
        if (!m_submitted) {
            m_label.setText(m_idleText);
        }
    }

    public void setProgressText(String text) {
        m_progressText = text != null ? text : "";
        if (m_submitted) {
            m_label.setText(m_progressText);
        }
    }

    public void setProgressDescription(String description) {
        m_label.setContentDescription(description);
    }

    public boolean isSubmitted() {
        return m_submitted;
    }

    /**
     * The order went out: the thumb stays at the end and the progress text shows.
     */
    public void setSubmitted() {
        m_submitted = true;
        m_thumb.setTranslationX(maxTravel());
        m_label.setText(m_progressText);
        setEnabled(false);
    }

    /**
     * Back to idle: thumb at the start, idle text, accepting input.
     */
    public void reset() {
        m_submitted = false;
        m_dragging = false;
        m_thumb.setTranslationX(0);
        m_label.setText(m_idleText);
        setEnabled(true);
    }

    public void release() {
        m_listener = null;
    }

    private float maxTravel() {
        return Math.max(0, getWidth() - m_thumb.getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_submitted) {
            return false;
        }
        if (!isEnabled()) {
            // a slide on a disabled slider is a click: its click listener tells why it can't submit
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = event.getX();
                m_dragging = !m_tapMode && m_downX <= m_thumb.getRight();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (m_dragging) {
                    m_thumb.setTranslationX(Math.max(0, Math.min(maxTravel(), event.getX() - m_downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (m_tapMode) {
                    performClick();
                    if (m_listener != null) {
                        m_listener.onSubmitWithConfirmation(this);
                    }
                } else if (m_dragging && m_thumb.getTranslationX() >= maxTravel() * SUBMIT_FRACTION) {
                    setSubmitted();
                    if (m_listener != null) {
                        m_listener.onSubmit(this);
                    }
                } else {
                    m_thumb.setTranslationX(0);
                }
                m_dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                m_dragging = false;
                m_thumb.setTranslationX(0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
