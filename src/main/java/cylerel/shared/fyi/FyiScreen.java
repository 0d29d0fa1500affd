/*
 * Lists what an FYI screen exposes to its collaborators: its activity, content view, list view,
 * the id of an entry to expand, and its subscriptions. It also has a hook for incoming update
 * bundles and an authentication step that takes a callback.
 */
package cylerel.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.ScrollControlListView;
import cylerel.shared.util.ValueConsumer;

public interface FyiScreen {

    Activity activity();
    View contentView();
    ScrollControlListView listView();
    String fyiIdToExpand();

    void startFullAuthenticationIfNeeded(ValueConsumer callback);

    FyiSubscription subscription();

    void updateArrived(Bundle bundle);

    BaseSubscription getSubscription();
}
