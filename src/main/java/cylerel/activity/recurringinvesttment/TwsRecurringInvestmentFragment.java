package cylerel.activity.recurringinvesttment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.orders.TradeFilter;
import app.valredex.BaseOrdersSubscription;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigProvider;

import util.StringUtils;

/**
 * The Recurring page of the orders and trades screen (ValreDexFragment). The page's own list is
 * not part of this project: like the stand-in screens (stubs.MissingScreenFragment) it shows the
 * page's name. It keeps the symbol filter the screen hands to every page (filter / filter(f, force))
 * in its subscription and its page menu has no entries of its own.
 */
public class TwsRecurringInvestmentFragment extends BaseFragment<TwsRecurringInvestmentFragment.RecurringSubscription> implements PageConfigProvider {

    /** The page's subscription: it holds the filter. */
    public static class RecurringSubscription extends BaseOrdersSubscription {
        public RecurringSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        /** Stores a changed filter; true when it changed. */
        @Override
        public boolean setFilter(TradeFilter filter, boolean force) {
            if (!StringUtils.areEqual(getFilter(), filter)) {
                setFilter2(filter);
                return true;
            }
            return false;
        }
    }

    @Override
    public RecurringSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new RecurringSubscription(key);
    }

    public TradeFilter filter() {
        return getOrCreateSubscription().getFilter();
    }

    public boolean filter(TradeFilter filter, boolean force) {
        return getOrCreateSubscription().setFilter(filter, force);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(getClass().getSimpleName());
        return text;
    }
}
