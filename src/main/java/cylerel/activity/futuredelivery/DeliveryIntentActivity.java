package cylerel.activity.futuredelivery;

import cylerel.activity.webdrv.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import cylerel.app.R;

/**
 * The futures delivery intent screen: the delivery intent web app behind the account selector;
 * the intent's extras (the contract's "cylerel.activity.conidExchange", when opened for an order)
 * become the container's arguments.
 */
public class DeliveryIntentActivity extends BaseLeafWebActivityAccountSelectorAware<DeliveryIntentContainerFragment> {
    @Override
    public DeliveryIntentContainerFragment createFragment() {
        DeliveryIntentContainerFragment fragment = new DeliveryIntentContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }
}
