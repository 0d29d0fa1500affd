/*
 * Binds an alerts list fragment's table to a subscription and passes subscribe, unsubscribe and
 * release on to the FragmentLifecycleLogic given at construction. It registers itself with the
 * account subscription keys and is backed by a plain SubscriptionModel.
 */
package app.subscription;

import cylerel.activity.alerts.AlertsListFragment;
import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import app.login.AccountSubscriptionKeys;

import utils.LogUtils;

import app.model.AlertsCallbacks;
import cylerel.activity.base.FragmentLifecycleLogic;
import app.model.SubscriptionModel;

public class AlertsSubscription extends ModelSubscription implements AlertsCallbacks
{
    public FragmentLifecycleLogic alertsSubscription;

    /**
     * Registration happens after the super constructor has created the model but before
     * alertsSubscription is assigned, so anything reached from register sees that field still
     * null.
     */
    public AlertsSubscription(FragmentLifecycleLogic alertsSubscription, BaseSubscription.SubscriptionKey key)   {
        super(key);
        AccountSubscriptionKeys.register(this);
        this.alertsSubscription = alertsSubscription;
    }

    /**
     * The cast requires every bound or unbound fragment to be an AlertsListFragment; any other
     * type throws ClassCastException.
     */
    @Override
    public void onFragmentBound(ActivityFeatures fragment) {
        ((AlertsListFragment)fragment).bindTable();
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures fragment) {
        ((AlertsListFragment)fragment).unbindTable();
    }

    @Override
    public void onUnsubscribe()   {
        alertsSubscription.unsubscribe();
        LogUtils.logWithFlag("Alerts unsubscribed", true);
    }

    @Override
    public void onSubscribe()   {
        alertsSubscription.subscribe();
        LogUtils.logWithFlag("Alerts subscribed", true);
    }
    public FragmentLifecycleLogic getAlertsSubscription()  {
        return alertsSubscription;
    }

    @Override
    public SubscriptionModel createModel(StatefulSubscriptionActivity delegate) {
        return new SubscriptionModel(delegate);
    }

    /**
     * The lifecycle logic is released before the inherited removal handling runs.
     */
    @Override
    public void onFragmentRemoved(ActivityFeatures activityFeatures) {
        alertsSubscription.release();
        super.onFragmentRemoved(activityFeatures);
    }
}
