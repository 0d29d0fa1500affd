package performance;

import android.view.View;

import cylerel.shared.ui.BadgeSection;

/**
 * The order ticket's collapsible "Performance details" section: its title row over the web app
 * container (expandedExtra = the container shown while expanded, focusRes = the web view).
 */
public class PerformanceDetailsHeader extends BadgeSection {

    public PerformanceDetailsHeader(View view, int containerId, int webViewId, String title, boolean expanded) {
        super(view, containerId, webViewId, title, expanded);
    }
}
