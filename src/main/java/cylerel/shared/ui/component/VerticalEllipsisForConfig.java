package cylerel.shared.ui.component;

import android.view.View;

import cylerel.app.R;

/**
 * The vertical ellipsis (page configuration) icon of a screen's toolbar.
 */
public final class VerticalEllipsisForConfig {

    private VerticalEllipsisForConfig() {
    }

    /**
     * Shows the icon under root when the page has configuration items, hides it otherwise.
     */
    public static void showHidePageConfigurationIcon(View root, boolean show) {
        View icon = root != null ? root.findViewById(R.id.vertical_ellipsis_icon_id) : null;
        if (icon != null) {
            icon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
