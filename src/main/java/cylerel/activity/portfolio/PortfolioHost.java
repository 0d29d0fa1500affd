/*
 * What a portfolio table adapter needs from its subscription: a value store, the options-menu
 * progress state, and a way to refresh it.
 */
package cylerel.activity.portfolio;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.base.ValueStore;

public interface PortfolioHost {
    ValueStore getSubscription2();

    void refreshOptions();

    StatefulSubscriptionActivity.ProgressState getOptionsMenu();
}
