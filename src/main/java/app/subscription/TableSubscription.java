/*
 * Exposes a table's selection, count, total, value scaling, texts and contract details by
 * forwarding each call to one TableHandler built with the table's persistent settings. Subscribing
 * and unsubscribing do nothing here. The instance registers itself with the account subscription
 * keys when constructed.
 */
package app.subscription;

import control.PriceRules;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import app.login.AccountSubscriptionKeys;

import contractdetails.ContractDetailsData;

import cylerel.shared.persistent.PersistentStorage;
import app.model.TableCallbacks;
import app.model.TableHandler;

public class TableSubscription extends StatefulSubscriptionActivity implements TableCallbacks
{
    public final TableHandler handler2;
    /**
     * register runs before handler2 is assigned, so any call back into this object during
     * registration would find handler2 null.
     */
    public TableSubscription(BaseSubscription.SubscriptionKey key, PersistentStorage tableSettings)   {
        super(key);
        AccountSubscriptionKeys.register(this);
        handler2 = new TableHandler(this, tableSettings);
    }
    @Override
    public void select(int index) {
        handler2.select(index);
    }

    /**
     * Both lifecycle hooks are empty, so subscription changes never reach the handler through
     * them.
     */
    @Override
    public void onUnsubscribe() {}
    @Override
    public void onSubscribe() {}

    public int getCount()   {
        return handler2.getCount();
    }

    public PriceRules getControl() {
        return handler2.getControl();
    }

    public double scaleValue(double val) {
        return handler2.scaleValue(val);
    }

    public boolean isActive()   {
        return handler2.isActive();
    }

    @Override
    public void setContractDetails(ContractDetailsData contractDetailsData) {
        handler2.setContractDetails(contractDetailsData);
    }
    @Override
    public String getPrimaryText() {
        return handler2.getPrimaryText();
    }

    @Override
    public String getSecondaryText() {
        return handler2.getSecondaryText();
    }

    @Override
    public void update(String field, String connId, String exchange) {
        handler2.update(field, connId, exchange);
    }

    public double getTotal()    {
        return handler2.getTotal();
    }
    /**
     * Passes the column name on to the handler's setColumn.
     */
    @Override
    public void s(String column) {
        handler2.setColumn(column);
    }

    /**
     * Replaces the persistent settings the handler was constructed with.
     */
    public void setSettings(PersistentStorage p) {
        handler2.setSettings(p);
    }
}
