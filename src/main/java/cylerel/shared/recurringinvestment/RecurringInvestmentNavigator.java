/*
 * Builds the query of the recurring investments page link from a contract id and an optional
 * exchange, hands it to AccountNavigator together with the activity, and returns whatever
 * AccountNavigator.open returns.
 */
package cylerel.shared.recurringinvestment;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import navigation.AccountNavigator;

/** Opens the recurring investment of a contract on the recurring investments page. */
public final class RecurringInvestmentNavigator {
    private RecurringInvestmentNavigator() {
    }

    public static boolean openRecurringInvestment(Activity activity, int conid, String exchange) {
        // LinkedHashMap keeps insertion order, so conid comes before exchange whenever the map is
        // iterated.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("conid", String.valueOf(conid));
        // With no exchange, only conid is sent.
        if (exchange != null) {
            params.put("exchange", exchange);
        }
        return AccountNavigator.open(activity, RecurringInvestmentManager.pageLink().withParams(params));
    }
}
