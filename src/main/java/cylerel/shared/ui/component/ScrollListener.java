package cylerel.shared.ui.component;

import android.view.View;

/**
 * Told when a wheel scrolled: the first visible item and how many are visible.
 */
public interface ScrollListener {
    void onScrolled(View wheel, int start, int visibleCount);
}
