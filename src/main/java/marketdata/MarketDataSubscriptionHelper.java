package marketdata;

import android.app.Activity;

import control.Record;
import navigation.AccountNavigator;
import ssoserver.AuthHeader;

/** Sends the user to the market-data subscriptions page (a contract without live data was tapped). */
public final class MarketDataSubscriptionHelper {
    private MarketDataSubscriptionHelper() {
    }

    public static boolean subscribe(Activity activity, Record record) {
        if (activity == null) {
            return false;
        }
        return AccountNavigator.openSso(activity,
                new AuthHeader(AuthHeader.ACTIONS.marketDataAction(), AuthHeader.ACTIONS.marketDataPage(), true, null));
    }
}
