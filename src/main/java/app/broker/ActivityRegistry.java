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
     * subclass. The platform (TwsPlatformBridge) answers each by the build's flavour and settings.
     */
    Class alraFenModifyOrderActivity();

    Class iaOpenAccountActivity();

    Class calendarActivity();

    Class contactUsActivity();

    Class welcomeActivity();

    Class gen2WebViewActivity();

    Class valreDexFragment();

    Class homepageFragment();

    Class alraFenActivity();

    Class contractDetailsActivity();

    Class fyiActivity();

    Class quotesFragment();

    Class orderEditActivity();

    /** The order ticket screen a contract's screens open: the order edit activity. */
    default Class orderActivityClass() {
        return orderEditActivity();
    }

    Class postTradeExperienceActivity();

    Class quotesActivity();

    Class conditionEditActivity();

    Class valreDexActivity();

    Class queryContractActivity();

    Class newsFragment();

    Class marketsFragment();

    Class accountActivity();

    Class alertEditActivity();

    Class listWebappActivity();

    Class portfolioFragment();

    Class portfolioActivity();

    Class scannerActivity();

    Class selectInstrumentActivity();

    Class editFiltersActivity();

    Class scannersListActivity();

    Class deliveryIntentActivity();

    Intent intentForHelp(Context context);

    Intent intentForAlerts(Context context);

    /**
     * Builds the intent from a URL data object rather than from a bare string.
     */
    Intent intentForWebPage(Context context, WebAppUrlData data);

    Class mtaActivity();

    Class fullAccessLoginActivity();

    Class loginHostActivity();

    Class customerVerificationActivity();

    Class alraFenOrderEntryActivity();

    Class ibKeyChallengeSingleInstanceActivity();

    Class ibKeyChallengeActivity();

    Class ibKeyLandingActivity();

    Class optionExerciseListActivity();

    /** Opens the option exercise screen of the contract (its conid with exchange). */
    void openOptionExercise(Activity activity, String conidEx);

    Class watchlistSyncActivity();

    Class videoActivity();

    Class mtaTargetActivity();

    Class swapHoldingsActivity();

    Class selectScannerTypeActivity();

    Class filterResultActivity();

    Class recurringInvestmentCreateActivity();

    Class notificationActivity();

    Class faqActivity();

    Class marketsActivity();

    /**
     * Deep links need only a Context; compare intentForUri, which needs an Activity.
     */
    Intent intentForDeepLink(Context context, Uri uri);

    Class balancesActivity();

    Class taxOptimizerActivity();

    Class ibBotActivity();

    Class closeAllPositionsActivity();

    Class tradeLaunchpadFragment();

    Class exploreActivity();

    Intent intentForImpactFriendReferral(Context context);

    /**
     * All four contact fields are passed as separate strings, in this order.
     */
    Intent intentForContact(Context context, String cid, String id, String categoryId, String subID);

    /**
     * Unlike the other intent builders, this one takes an Activity, not any Context.
     */
    Intent intentForUri(Activity activity, Uri uri);

    Class carbonOffsetsActivity();

    Class optionExpirationActivity();

    /** The picture-in-picture capable activity (PictureInPictureUtils compares the current one with it). */
    default Class getActivityClass() {
        return videoActivity();
    }

    /** The app's main (home) activity, which notifications open. */
    default Class getMainActivityClass() {
        return cylerel.activity.main.RootContainerActivity.class;
    }

    /**
     * The host activity that runs a pending action over the screens (RoRwSwitchLogic); the app has
     * no separate transparent activity, the main screen runs it.
     */
    default Class getTransparentActivityClass() {
        return getMainActivityClass();
    }

    /** The activity class used when a link names no known target. */
    default Class getDefaultClass() {
        return getMainActivityClass();
    }

    /** The login screen of this build (LoginSubscription.getLoginActivityClass()). */
    default Class getLoginActivityClass() {
        return loginHostActivity();
    }

    default Class getContractDetailsActivity() {
        return contractDetailsActivity();
    }

    /** The page the main screen starts with (the root fragment): the flavour's homepage. */
    default Class startDestinationClass() {
        return homepageFragment();
    }

    /** The screen a login lands on (the main screen). */
    default Class getHomeActivityClass() {
        return getMainActivityClass();
    }

    /** The IB Key challenge screen a seamless push opens. */
    default Class getChallengeActivityClass() {
        return ibKeyChallengeActivity();
    }

    /** The screen showing a customer verification code. */
    default Class getCustomerVerificationActivityClass() {
        return customerVerificationActivity();
    }

    /** The debit card pre-authorisation screen for a card purchase pushed to the device. */
    default Intent createDebitCardIntent(Context context, String prn, String merchantName, String amount, String currency) {
        Intent intent = new Intent(context, cylerel.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity.class);
        intent.putExtra("debitcard.PRN", prn);
        intent.putExtra("debitcard.MERCHANT_NAME", merchantName);
        intent.putExtra("debitcard.AMOUNT", amount);
        intent.putExtra("debitcard.CURRENCY", currency);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The account screen, a home screen of its own. */
    default Class getAccountActivityClass() {
        return accountActivity();
    }

    default Class getFyiListActivityClass() {
        return fyiActivity();
    }

    /** The FYI notifications screen. */
    default Class getFyiActivityClass() {
        return fyiActivity();
    }

    default Class getFyiDetailActivityClass() {
        return notificationActivity();
    }

    /**
     * The allocation screen of an advisor's account (AllocationIntentHolder); the allocations are
     * kept with the account, so it is the account screen.
     */
    default Intent getAllocationIntent(Context context) {
        return new Intent(context, accountActivity());
    }

    /** Where the allocation is offered when its own screen is not (tablets): the account screen too. */
    default Intent getFallbackIntent(Context context) {
        return getAllocationIntent(context);
    }

    /** Opens a record's chart: the full-screen chart of its contract. */
    default void openChart(Activity activity, control.Record record) {
        Intent intent = new Intent(activity, cylerel.chart.FullScreenChartActivity.class);
        intent.putExtra(contractdetails.ContractDetailsData.EXTRA, contractdetails.ContractDetailsData.fromRecord(record));
        activity.startActivity(intent);
    }

    /** The intent that opens a link (uri) from the given activity. */
    default Intent createIntent(Activity activity, Uri uri) {
        return intentForUri(activity, uri);
    }

    /** The FYI notifications page of the root container (RootContainerActivity.switchPage). */
    default Class getFyiPage() {
        return cylerel.activity.fyi.NotificationFragment.class;
    }
}
