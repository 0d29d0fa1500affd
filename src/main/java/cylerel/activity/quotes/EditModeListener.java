package cylerel.activity.quotes;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import quotes.RowListener;

/**
 * The row listener of the watchlist screen. The quotes subscription keeps it across screen
 * recreation, so it holds its screen weakly and is attached to the new one.
 */
public class EditModeListener implements RowListener {

    private WeakReference<Fragment> m_screen;

    public EditModeListener(Fragment screen) {
        m_screen = new WeakReference<>(screen);
    }

    @Override
    public void attach(Object screen) {
        if (screen instanceof Fragment) {
            m_screen = new WeakReference<>((Fragment) screen);
        }
    }
}
