/*
 * Defers a navigation step until a subscription-backed action is performed. When it runs, it
 * switches off the active quotes subscription and builds the root intent. Depending on the
 * handler's collapse flag, it either hands that intent to the nav-menu launcher marked to open in
 * root or starts it directly, then clears the current state. WatchlistResultHandler creates one
 * after a successful watchlist save.
 */
package cylerel.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.navmenu.NavMenuHandler;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import app.login.AccountSubscriptionKeys;

public class OpenDetailsCallback extends StatefulSubscriptionActivity.ActionState {

    public final WatchlistResultHandler handler;

    public OpenDetailsCallback(WatchlistResultHandler handler) {
        // The qualified super call makes the handler's subscription the enclosing instance of this
        // ActionState.
        handler.subscription.super();
        this.handler = handler;
    }

    @Override
    public void performAction(Activity activity) {
        openDetails((BaseActivity) activity);
    }

    public void openDetails(BaseActivity activity) {
        // With a null activity nothing happens, and the current state is not cleared either.
        if (activity != null) {
            QuotesSubscription subscription = AccountSubscriptionKeys.getActiveQuotesSubscription();
            if (null != subscription) {
                subscription.setActive(false);
            }
            final Intent i = ActivityCollapser.createRootIntent(activity);
            if (handler.collapseOnDone) {
                i.putExtra("open_in_root", true);
                NavMenuHandler.launchNavIntent(activity, i);
            } else {
                activity.startActivity(i);
            }
            // Cleared only after the intent has been launched.
            clearCurrentState();
        }
    }
}
