package cylerel.activity.liveorders;

import app.valredex.ValreDexArguments;

import cylerel.activity.base.BaseSingleFragmentActivity;

/**
 * The orders and trades screen: shows ValreDexFragment, which is given the launch extras as its
 * arguments.
 */
public class ValreDexActivity extends BaseSingleFragmentActivity<ValreDexFragment> {

    @Override
    public ValreDexFragment createFragment() {
        ValreDexFragment fragment = new ValreDexFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** The pages take back first (leaving a search, the IB Key flows); else the screen closes. */
    @Override
    public void onBackPressed() {
        ValreDexFragment fragment = fragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** A local search text is applied to the pages (back leaves the search first). */
    public boolean isInSearchMode() {
        ValreDexFragment fragment = fragment();
        return fragment != null && ValreDexArguments.hasLocalSearchText(fragment.getArguments());
    }
}
