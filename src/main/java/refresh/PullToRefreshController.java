package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;

/**
 * Pull-to-refresh of a list: a pull on the swipe container above the list calls onPullToRefresh;
 * the refresh indicator spins until finishRefresh. While refreshing is disabled no pull starts.
 */
public abstract class PullToRefreshController {
    private final SwipeRefreshLayout m_swipeContainer;

    public PullToRefreshController(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeContainer) {
        m_swipeContainer = swipeContainer;
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(this::onPullToRefresh);
        }
    }

    /** The user pulled the list down. */
    public abstract void onPullToRefresh();

    /** Shows the controller's banner (e.g. the pull hint above the list) as it is now. */
    public abstract void updateBanner();

    public void setRefreshEnabled(boolean enabled) {
        if (m_swipeContainer != null) {
            m_swipeContainer.setEnabled(enabled);
        }
    }

    /** The refresh is done: the indicator stops spinning. */
    public void finishRefresh() {
        if (m_swipeContainer != null) {
            m_swipeContainer.setRefreshing(false);
        }
    }
}
