package cylerel.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;

public class BadgeSection extends CollapsibleSection {
    public TextView badgeView;

    public BadgeSection(View view, int expandedExtra, int focusRes, String title, boolean initialExpandedState) {
        super(view, expandedExtra, focusRes, title, initialExpandedState);
    }

    @Override
    public void initViews() {
        // Runs from the parent constructor. If the stub is missing or already inflated, badgeView
        // stays null and showBadge and hideBadge do nothing.
        final ViewStub vs = getView().findViewById(ViewIds.badge_stub);
        if (vs != null) {
            vs.setLayoutResource(LayoutIds.badge);
            badgeView = (TextView) vs.inflate().findViewById(ViewIds.badge_text);
        }
    }

    /** Shows or hides the whole section. */
    public void setShown(boolean shown) {
        rootView.setVisibility(shown ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /** The section's body (its details view), shown while expanded. */
    public View getContentView() {
        return detailsView();
    }

    /** Shows the section's progress indicator (the view android:id/progress in the section) while its work runs. */
    public void setProgressVisible(boolean visible) {
        cylerel.shared.util.BaseUIUtil.setVisible(rootView.findViewById(android.R.id.progress), visible);
    }

    /** The section goes away: what it holds is let go (nothing here). */
    public void destroy() {
    }

    /** Draws the section again in its state. */
    public void refresh() {
        applyState(expanded, false);
    }

    public void hideBadge() {
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

    public void showBadge(int badgeValue) {
        if (badgeView != null) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(Integer.toString(badgeValue));
        }
    }
}
