package cylerel.impact.options;

import cylerel.activity.base.BaseSingleFragmentActivity;

/** The impact app's list of option expirations: ImpactOptionExpirationListFragment with the intent's extras. */
public class ImpactOptionExpirationActivity extends BaseSingleFragmentActivity<ImpactOptionExpirationListFragment> {
    @Override
    public ImpactOptionExpirationListFragment createFragment() {
        ImpactOptionExpirationListFragment fragment = new ImpactOptionExpirationListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
