/*
 * Hosts the portfolio container fragment and passes the launching intent's extras to it as
 * arguments. The page-config items come from that fragment when one exists, and from the inherited
 * list otherwise.
 */
package cylerel.activity.portfolio;

import cylerel.shared.activity.configmenu.PageConfigContext;

import java.util.List;

import la.ActivityDescription;

/**
 * Implements page container for Portfolio Activity
 */
public class PortfolioContainerActivity extends BasePortfolioContainerActivity<PortfolioContainerFragment> {


    @Override
    public PortfolioContainerFragment createFragment() {
        final PortfolioContainerFragment fragment = new PortfolioContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The inherited list is always computed, but it is returned only when fragment() yields
        // null.
        List<PageConfigContext> items = super.configItemsList();
        PortfolioContainerFragment f = fragment();
        return f != null? f.configItemsList() : items;
    }

    @Override
    public ActivityDescription description() {
        return new ActivityDescription(PortfolioContainerActivity.class);
    }
}
