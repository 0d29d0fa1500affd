/*
 * Subscription behind the FYI list. It owns a FyiListTableModel, sends a subscribe request through
 * the account session's sender, and moves the model's empty status between LOADING and
 * NO_NOTIFICATIONS. Binding or unbinding a table list fragment calls that fragment's bindTable or
 * unbindTable. A volatile pending flag is set before the request and cleared in either callback,
 * which keeps a bind during the request from replacing LOADING.
 */
package cylerel.activity.fyi;

import callback.SubscribeCallback;

import app.login.AccountSession;
import app.login.AccountSubscriptionKeys;

import sender.RequestSender;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.AutoLogoutMgr;
import cylerel.shared.app.BaseClient;
import cylerel.shared.fyi.FyiListTableModel;
import cylerel.shared.fyi.FyiSubscription;
import cylerel.ui.table.TableListFragment;

import java.util.List;

public abstract class FyiListSubscription extends FyiSubscription {
    public final FyiListTableModel tableModel = new FyiListTableModel();

    private volatile boolean subscribePending;

    public FyiListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // Registered with the account subscription keys on construction, and again on each
        // subscribe.
        AccountSubscriptionKeys.register(this);
    }

    @Override
    public boolean isSubscriptionAllowed() {
        // On top of the base rules, requires the client to be bulletin capable.
        return super.isSubscriptionAllowed() && BaseClient.getInstance().isBulletinCapable();
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).unbindTable();
        }
    }

    @Override
    public void onFragmentBound(ActivityFeatures fragment) {
        if (fragment instanceof TableListFragment) {
            ((TableListFragment) fragment).bindTable();
        }
        // A bind sets NO_NOTIFICATIONS unless a subscribe request is still pending, in which
        // case the LOADING status set by subscribe() is kept.
        if (!subscribePending) {
            tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
        }
    }

    @Override
    public void subscribe() {
        AccountSubscriptionKeys.register(this);

        // LOADING is set before the model is reset and the request is sent, so an attached list
        // shows loading rather than empty.
        tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.LOADING);
        tableModel.reset();

        RequestSender sender = AccountSession.getInstance().getSender();
        // With no sender no request goes out and the pending flag stays false. LOADING then
        // remains until a later bind sets NO_NOTIFICATIONS.
        if (sender != null) {
            subscribePending = true;
            sender.requestSubscribe(new SubscribeCallback() {
                @Override
                public void onSuccess(int requestId, List response) {
                    subscribePending = false;
                    // A success that arrives after deactivation or logout does not start
                    // listening, so the model stays idle.
                    if (isActive() && !AutoLogoutMgr.isLoggedOut()) {
                        tableModel.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
                        tableModel.startListening();

                        logger().log("FyiSubscription subscribed", true);
                    }
                    else {
                        logger().log("FyiSubscription subscribe cancelled", true);
                    }
                }

                @Override
                public void onError(String err) {
                    // Only the flag is cleared on error and the status stays LOADING, so a later
                    // bind can set NO_NOTIFICATIONS.
                    subscribePending = false;
                    logger().err(err);
                }

                @Override
                public void onStatus(final int status) {
                }
            });
        }
    }

    @Override
    public void unsubscribe() {
        tableModel.stopListening();

        logger().log("FyiSubscription unsubscribed", true);
    }

    @Override
    public FyiListTableModel getTableModel() {
        return tableModel;
    }
}
