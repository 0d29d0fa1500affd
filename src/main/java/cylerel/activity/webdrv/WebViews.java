package cylerel.activity.webdrv;

import android.view.ViewGroup;
import android.webkit.WebView;

/** Web view housekeeping shared by the web-driven hosts. */
public final class WebViews {

    private WebViews() {
    }

    /** A new web view with the old one's id, in the old one's place in its parent; the old one is destroyed. */
    public static WebView replace(WebView old) {
        ViewGroup parent = (ViewGroup) old.getParent();
        WebView fresh = new WebView(old.getContext());
        fresh.setId(old.getId());
        if (parent != null) {
            int index = parent.indexOfChild(old);
            parent.removeView(old);
            parent.addView(fresh, index, old.getLayoutParams());
        }
        old.destroy();
        return fresh;
    }
}
