package cylerel.activity.liveorders;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.configmenu.PageConfigProvider;

import strings.ResourceStrings;

/**
 * The Transactions page of the orders and trades screen (ValreDexFragment). The page's own content
 * is not part of this project: like the stand-in screens (stubs.MissingScreenFragment) it shows
 * the page's name; it has its subscription and its page menu has no entries of its own.
 */
public class TransactionsContainerFragment extends BaseFragment<StatefulSubscriptionActivity> implements PageConfigProvider {

    @Override
    public StatefulSubscriptionActivity createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new StatefulSubscriptionActivity(key) {
        };
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(ResourceStrings.getString(R.string.TRANSACTIONS));
        return text;
    }
}
