/*
 * Base for order subscriptions that resubscribe whenever Control reports a newly selected account,
 * and that hold the current trade filter. The account listener is registered in onSubscribe and
 * removed in onUnsubscribe, so subclasses that override these must call super.
 */
package app.valredex;

import account.Account;
import account.AccountListener;

import app.orders.TradeFilter;

import control.Control;

import cylerel.activity.trades.FilterSettable;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

public abstract class BaseOrdersSubscription extends StatefulSubscriptionActivity implements FilterSettable {

    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account updated) {
            BaseOrdersSubscription.this.onAccountChanged(updated);
        }
    };

    @Override
    public void onSubscribe() {
        Control.instance().registerAccountListener(accountListener);
    }

    @Override
    public void onUnsubscribe() {
        Control.instance().unregisterAccountListener(accountListener);
    }

    public BaseOrdersSubscription(BaseSubscription.SubscriptionKey key) {super(key);}

    /**
     * Only stored here: setFilter2 replaces it without comparing or resubscribing.
     */
    public TradeFilter filter;

    private void onAccountChanged(Account account) {
        resubscribe();
    }

    public TradeFilter getFilter() {
        return filter;
    }

    public void setFilter2(TradeFilter filter)
    {
        this.filter = filter;
    }
}
