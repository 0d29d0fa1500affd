package cylerel.activity.orders.oca;

import cylerel.activity.base.BaseSingleFragmentActivity;

/**
 * The one-cancels-another group screen: OneCancelsAnotherOrderFragment with the launch extras as
 * its arguments.
 */
public class OneCancelsAnotherOrderActivity extends BaseSingleFragmentActivity<OneCancelsAnotherOrderFragment> {

    @Override
    public OneCancelsAnotherOrderFragment createFragment() {
        OneCancelsAnotherOrderFragment fragment = new OneCancelsAnotherOrderFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
