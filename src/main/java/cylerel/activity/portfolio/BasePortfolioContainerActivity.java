package cylerel.activity.portfolio;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.DescriptionProvider;
import cylerel.shared.activity.configmenu.PageConfigProvider;

/**
 * The screen of the portfolio: one container fragment (createFragment) with the portfolio pages.
 * Its configure menu is the container's (subclasses hand configItemsList on to the fragment), and
 * it reports its description for the navigation trail.
 */
public abstract class BasePortfolioContainerActivity<F extends ActivityFeatures> extends BaseSingleFragmentActivity<F>
        implements PageConfigProvider, DescriptionProvider {
}
