package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Guarded WebView that takes part in nested scrolling, so a page inside a scrolling parent
 * (a bottom sheet, a collapsing toolbar) hands on the scroll it does not use.
 */
public class NestedScrollingWebView extends GuardedWebView {

    public NestedScrollingWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
