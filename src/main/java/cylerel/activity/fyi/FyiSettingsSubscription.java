/*
 * Settings subscription that hands subscribing, unsubscribing, saving changes and config access to
 * a FyiSettingsSubscriptionLogic built around itself. Subscribing is allowed only for
 * bulletin-capable clients.
 */
package cylerel.activity.fyi;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseClient;
import cylerel.shared.fyi.FyiSubscription2;
import cylerel.shared.fyi.FyiSettingsSubscriptionLogic;

import app.login.AccountSubscriptionKeys;

/**
 * Subscription for FYI settings
 *
 */
public class FyiSettingsSubscription extends StatefulSubscriptionActivity implements FyiSubscription2 {
    public final FyiSettingsSubscriptionLogic logic;

    public FyiSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        AccountSubscriptionKeys.register(this);

        // The logic is created last, after registration, and receives this subscription as its
        // stateful owner.
        logic = createLogic(this);
    }

    /**
     * Static factory that builds the logic for any stateful subscription; the constructor passes
     * this instance.
     */
    public static FyiSettingsSubscriptionLogic createLogic(StatefulSubscriptionActivity sub) {
        return new FyiSettingsSubscriptionLogic(sub);
    }

    @Override
    public void refreshConfiguration() {
        // A configuration refresh saves the pending changes through the logic.
        logic.saveChanges();
    }

    @Override
    public FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiConfigData() {
        return logic.getConfigData();
    }

    @Override
    public boolean isSubscriptionAllowed() {
        return super.isSubscriptionAllowed() && BaseClient.getInstance().isBulletinCapable();
    }

    @Override
    public void subscribe() {
        logic.subscribe();
    }

    @Override
    public void unsubscribe() {
        logic.unsubscribe();
    }

    @Override
    public boolean allowsRetry() {
        return false;
    }
}
