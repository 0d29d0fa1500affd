/*
 * Base activity for order-edit screens that hold an edit fragment above a list of child orders. A
 * search request runs a full search with no query. The order side comes from the fragment, or else
 * from the launching intent. Overnight-trading requests pass on to the fragment when one exists.
 * Intents started through startActivity or startActivityForResult are tagged with the counter id
 * this activity was launched with, together with this activity's class name.
 */
package cylerel.activity.orders;

import android.content.Intent;

import control.OrderSide;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.OvernightSwitchListener;

public abstract class BaseOrderEditActivity<T extends BaseSubscription, U extends BaseOrderEditFragment> extends BaseWitchChildOrdersActivity<T, U> implements OvernightSwitchListener {

    @Override
    public void startSearch() {
        // The argument-free form passes a null query to the abstract invokeFullSearch(String).
        invokeFullSearch();
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    public abstract void invokeFullSearch(String query);

    /** @return which side was selected in contractDetails activity */
    public char getSide() {
        // Without a fragment the side starts as char 0, and the UNKNOWN check below then decides
        // whether the intent is used.
        final BaseOrderEditFragment baseOrderEditFragment = fragment();
        char sideAsChar = baseOrderEditFragment != null ? baseOrderEditFragment.side() : 0;

        // When the fragment's side maps to UNKNOWN, the intent extra supplies it, with 'B' as the
        // default if the extra is absent. 'B' is also used when there is no intent at all.
        if (OrderSide.fromCode(sideAsChar) == OrderSide.UNKNOWN) {
            sideAsChar = (getIntent() != null)
                    ? getIntent().getCharExtra("cylerel.act.contractdetails.orderSide", 'B')
                    : 'B';
        }

        return sideAsChar;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public void hideAndSuppressOvernightTradingAd() {
        final BaseOrderEditFragment baseOrderEditFragment = fragment();
        if (baseOrderEditFragment != null) {
            baseOrderEditFragment.hideAndSuppressOvernightTradingAd();
        }
    }

    @Override
    public void switchToOvernightTrading() {
        final BaseOrderEditFragment baseOrderEditFragment = fragment();
        if (baseOrderEditFragment != null) {
            baseOrderEditFragment.switchToOvernightTrading();
        }
    }

    /**
     * Copies this activity's counter id into the outgoing intent under delegate keys, along with
     * this class's name. The value -1 means the launch intent carried no counter, and then the
     * outgoing intent is left unchanged.
     */
    public void insertMineSubscriptionId(Intent intent) {
        int id = getIntent().getIntExtra("cylerel.intent.counter", -1);
        if (id != -1) {
            intent.putExtra("cylerel.intent.counter.class.name.delegate", getClass().getName());
            intent.putExtra("cylerel.intent.counter.delegate", id);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param intent the intent
     */
    @Override
    public void startActivity(Intent intent) {
        // Tagging happens before super, so the delegate extras are already on the intent when it
        // is dispatched.
        insertMineSubscriptionId(intent);
        super.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     *
     * @param intent      the intent
     * @param requestCode the request
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        insertMineSubscriptionId(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean allowSmsToIbKeyAds() {
        return false;
    }
}
