/*
 * Pull-to-refresh controller that asks for a sort refresh and shows banner text about it. A pull
 * sets sortRequested. When the sort ends, refreshing is turned back on, and if the persisted
 * banner flag is on and a pull asked for the sort, the text switches to SORT_REFRESHED and is
 * hidden on the UI thread after 2000 ms. Hiding turns the persisted flag off and restores the
 * pull-down text; sortRequested is cleared after each completion.
 */
package cylerel.activity.portfolio;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;

import strings.ResourceStrings;

import refresh.PullToRefreshController;

import utils.TimerUtils;

public abstract class SortRefreshSubscription extends PullToRefreshController {
    public String bannerText;
    /**
     * Set by a pull and cleared at the end of each onSortComplete.
     */
    public boolean sortRequested;
    /**
     * Set on the first completed sort and never cleared here.
     */
    public boolean sortRefreshed;

    public SortRefreshSubscription(
            OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeContainer) {
        super(recyclerView, swipeContainer);
        bannerText = ResourceStrings.get(R.string.PULL_DOWN_TO_REFRESH_SORT);
    }

    @Override
    public void onPullToRefresh() {
        sortRequested = true;
    }

    public String getBannerText() {
        return bannerText;
    }

    /**
     * Does nothing when there is no activity, so the persisted flag and text stay as they are.
     */
    public final void hideBanner() {
        if (getActivity() != null) {
            clearRefreshState();
            bannerText = ResourceStrings.get(R.string.PULL_DOWN_TO_REFRESH_SORT);
        }
    }

    public final void hideBannerOnUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::hideBanner);
        }
    }

    public void clearRefreshState() {
        // Turning this flag off makes isSortRefreshed false, so later sorts do not show the
        // refreshed banner unless the flag is set again.
        PersistentConfig.instance.setShowPortfolioPullDownBanner(false);
        updateBanner();
    }

    public void onSortComplete() {
        sortRefreshed = true;
        setRefreshEnabled(true);
        // Needs a pull and the persisted banner flag; for example, a sort finishing without a pull
        // leaves the banner text unchanged.
        if (isSortRefreshed() && sortRequested) {
            bannerText = ResourceStrings.get(R.string.SORT_REFRESHED);
            updateBanner();
            TimerUtils.runDelayed("hide banner", 2000L, this::hideBannerOnUi);
        }
        finishRefresh();

        // Reset after finishRefresh, so the next completion shows the banner only if another pull
        // comes first.
        sortRequested = false;
    }

    public boolean isSortRefreshed() {
        return sortRefreshed && PersistentConfig.instance.isShowPortfolioPullDownBanner();
    }

    public abstract Activity getActivity();
}
