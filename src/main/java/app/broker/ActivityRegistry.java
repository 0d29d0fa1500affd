package app.broker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cylerel.shared.web.WebAppUrlData;

/** Maps navigation targets to activity classes and intents. */
public interface ActivityRegistry {
    /**
     * Getters here return a raw Class, so callers get no compile-time check that it is an Activity
     * subclass.
     */
    Class getAccountActivityClass();

    Class getAlertsActivityClass();

    Class getWatchlistsActivityClass();

    Class getPositionsActivityClass();

    Class getAccountSummaryActivityClass();

    Class getTradesActivityClass();

    Class getSettingsActivityClass();

    Class getHelpActivityClass();

    Intent intentForAlerts(Context context);

    /**
     * Builds the intent from a URL data object rather than from a bare string.
     */
    Intent intentForWebPage(Context context, WebAppUrlData urlInfo);

    Class getOrdersActivityClass();
    Class getOrderEntryActivityClass();
    Class getQuoteDetailsActivityClass();
    Class getNewsActivityClass();

    /**
     * All four contact fields are passed as separate strings, in this order.
     */
    Intent intentForContact(Context context, String firstName, String lastName, String email, String message);

    Class getPortfolioActivityClass();
    Class getScannerActivityClass();

    Intent intentForHome(Context context);

    Class getContractDetailsActivityClass();
    Class getTransactionsActivityClass();
    Class getNotificationsActivityClass();
    Class getCalendarActivityClass();
    Class getOptionChainActivityClass();
    Class getFundamentalsActivityClass();
    Class getCurrencyConversionActivityClass();
    Class getFundingActivityClass();

    Class getOpenOrderActivityClass();
    Class getOrderPreviewActivityClass();

    Class getAdvancedActivityClass();
    Class getBondsActivityClass();
    Class getCommissionsActivityClass();

    Class getExpiredLoginActivityClass();

    /**
     * Unlike the other intent builders, this one takes an Activity, not any Context.
     */
    Intent intentForUri(Activity activity, Uri uri);

    Class getMessageCenterActivityClass();
    Class getStatementsActivityClass();
    Class getFeedbackActivityClass();
    Class getLanguageActivityClass();

    Intent intentForHelp(Context context);

    Class getLoginActivityClass();
    Class getLogoutActivityClass();
    Class getAboutActivityClass();
    Class getLegalActivityClass();
    Class getSearchActivityClass();
    Class getSearchResultsActivityClass();
    Class getWatchlistEditorActivityClass();
    Class getColumnChooserActivityClass();
    Class getMarketDataActivityClass();
    Class getMarketDataSubscriptionsActivityClass();
    Class getTwoFactorActivityClass();
    Class getPasswordActivityClass();
    Class getBroadcastActivityClass();

    /**
     * Deep links need only a Context; compare intentForUri, which needs an Activity.
     */
    Intent intentForDeepLink(Context context, Uri deepLink);

    Class getExchangesActivityClass();
    Class getWebTabbedActivityClass();
    Class getWshActivityClass();
    Class getChartPageActivityClass();
    Class getFlexStatementActivityClass();

    Class getTradeConfirmationActivityClass();
    Class getTickerNewsActivityClass();
    Class getPerformanceActivityClass();
    Class getWebViewActivityClass();
    Class getDepositActivityClass();
    Class getWithdrawalActivityClass();
    Class getSupportActivityClass();

    /** The picture-in-picture capable activity (PictureInPictureUtils compares the current one with it). */
    Class getActivityClass();

    /** The app's main (home) activity, which notifications open. */
    Class getMainActivityClass();

    /** The transparent host activity that shows dialogs over any screen. */
    Class getTransparentActivityClass();

    /** The activity class used when a link names no known target. */
    Class getDefaultClass();

    Class getFyiListActivityClass();

    Class getFyiDetailActivityClass();

    /** The intent that opens a link (uri) from the given activity. */
    Intent createIntent(Activity activity, Uri uri);
}
