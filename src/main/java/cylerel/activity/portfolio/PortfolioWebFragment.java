package cylerel.activity.portfolio;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;

/**
 * A portfolio page shown as a REST web app; the portfolio subscription keeps the one currently
 * shown (BasePortfolioSubscription.webFragment) and drops it on unsubscribe.
 */
public abstract class PortfolioWebFragment<T extends RestWebAppBaseSubscription> extends RestWebAppFragment<T> {
}
