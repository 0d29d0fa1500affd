package cylerel.activity.scanners;

import app.scanner.ScannersListSubscription;
import cylerel.ui.table.TableListFragment;

/**
 * The table of the user's scanners (ScannersListModel), bound by ScannersListSubscription
 * (bindTable / unbindTable). Nothing in the app hosts a scanners list yet (ScannersListActivity is
 * a stand-in), so its list and row views are the subclass's.
 */
public abstract class ScannersListFragment extends TableListFragment<ScannersListSubscription> {
}
