/*
 * Reports whether a portfolio page is supported and builds the Intent for that page.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.portfolio.PortfolioPageNames;

public interface PortfolioNavigator {
    boolean isSupported(PortfolioPageNames page);

    Intent intentFor(Context context, PortfolioPageNames page);
}
