package utils;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * A snackbar message of a fragment, shown over its view and above the anchor view. A show()
 * within minIntervalMs of the previous one is ignored, so repeated taps do not stack messages.
 */
public class FragmentSnackbar {

    public final String tag;
    private final Fragment m_fragment;
    private final View m_anchor;
    private final CharSequence m_text;
    private final int m_durationMs;
    private final long m_minIntervalMs;
    private long m_lastShown = -1;

    public FragmentSnackbar(String tag, Fragment fragment, View anchor, CharSequence text, int durationMs, long minIntervalMs) {
        this.tag = tag;
        m_fragment = fragment;
        m_anchor = anchor;
        m_text = text;
        m_durationMs = durationMs;
        m_minIntervalMs = minIntervalMs;
    }

    /** Shows the message while the fragment has its view; returns whether it was shown. */
    public boolean show() {
        View root = m_fragment.isAdded() ? m_fragment.getView() : null;
        long now = SystemClock.elapsedRealtime();
        if (root == null || (m_lastShown >= 0 && now - m_lastShown < m_minIntervalMs)) {
            return false;
        }
        m_lastShown = now;
        Snackbar snackbar = Snackbar.make(root, m_text, Snackbar.LENGTH_SHORT).setDuration(m_durationMs);
        if (m_anchor != null && m_anchor.isShown()) {
            snackbar.setAnchorView(m_anchor);
        }
        snackbar.show();
        return true;
    }
}
