/*
 * Supplies the app-side objects that shared code reaches through AppServiceLocator,
 * HostEnvironment and ThreadRunner. Each getter returns an object built as a field of this
 * instance: an anonymous class, lambda or method reference that forwards to concrete activities,
 * fragments, TwsApp, TwsPlatform, AccountSubscriptionKeys, AccountSession, ActivityCollapser or
 * LogUtils. Many choices test ControlFlags.isImpact() at call time, so one interface call yields
 * either the Impact screen or the standard one, and a flag change shows up on the next call.
 * Nested objects reach other parts through getActivityRegistry() when they run, not when they are
 * built. Most getters return a field, so the same object comes back each time; getPlatformAccessor
 * and mapError build a new object per call.
 */
package app.login;

import IBKeyApi.IPlatformAccessor;
import IBKeyApi.KeyCallbackError;
import IBKeyApi.PhoneType;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ibpush.service.TwsPushConnectionHandler;
import com.ibpush.service.PushServiceRequest;

import control.Control;
import control.ControlFlags;
import control.Record;

import fields.ResourceIds;
import util.SessionData;
import util.StringUtils;

import cylerel.activity.account.AccountActivity;
import cylerel.activity.alerts.AlertEditActivity;
import cylerel.activity.alerts.ConditionEditActivity;
import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.ContentRefresher;
import cylerel.activity.alrafen.AlraFenActivity;
import cylerel.activity.alrafen.AlraFenModifyOrderActivity;
import cylerel.activity.alrafen.AlraFenOrderEntryActivity;
import cylerel.activity.bulletin.BulletinFragmentDialog;
import cylerel.activity.calendar.CalendarActivity;
import cylerel.activity.closeallpositions.CloseAllPositionsActivity;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.completelogin.CompleteLoginCQEMessagesActivity;
import cylerel.activity.contactus.ContactUsActivity;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails4.ContractDetailsActivity4;
import cylerel.activity.converter.ConverterActivity;
import cylerel.activity.deposit.DepositBottomSheetFragment;
import cylerel.activity.exercise.OptionExerciseActivity;
import cylerel.activity.exercise.OptionExerciseListActivity;
import cylerel.activity.futuredelivery.DeliveryIntentActivity;
import cylerel.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import cylerel.activity.fyi.NotificationActivity;
import cylerel.activity.homepage.HomepageFragment;
import cylerel.activity.ibbot.IBBotActivity;
import cylerel.activity.ibkey.challenge.IbKeyChallengeActivity;
import cylerel.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import cylerel.activity.ibkey.custverify.IbKeyCustomerVerificationActivity;
import cylerel.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import cylerel.activity.ibkey.enableuser.sessionid.IbKeySIdEnableUserActivity;
import cylerel.activity.ibkey.landing.IbKeyLandingActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.activity.liveorders.ValreDexActivity;
import cylerel.activity.liveorders.ValreDexFragment;
import cylerel.activity.login.FullAccessLoginActivity;
import cylerel.activity.main.HeaderNotificationMgr;
import cylerel.activity.mta.MtaActivity;
import cylerel.activity.optionwizard.TwsOptionWizardWebAppActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.PostTradeExperienceActivity;
import cylerel.activity.orders.oca.OneCancelsAnotherOrderActivity;
import cylerel.activity.orders.orderconditions.OrderConditionsActivity;
import cylerel.activity.orders.orderconditions.ConditionsEditorRequest;
import cylerel.activity.portfolio.PortfolioContainerActivity;
import cylerel.activity.portfolio.PortfolioContainerFragment;
import cylerel.activity.portfolio.PortfolioLinkOpener;
import cylerel.activity.portfolio.PortfolioPageNames;
import cylerel.activity.portfolio.PortfolioPages;
import cylerel.activity.portfolio.ia.IAOpenAccountActivity;
import cylerel.activity.quotes.QuotesActivity;
import scannercore.QuotesFragment;
import cylerel.activity.rating.TwsFriendReferralActivity;
import cylerel.activity.recurringinvesttment.RecurringInvestmentCreateActivity;
import cylerel.activity.scanners.EditFiltersActivity;
import cylerel.activity.scanners.ScannerActivity;
import cylerel.activity.scanners.ScannerFiltersActivity;
import cylerel.activity.scanners.ScannersListActivity;
import cylerel.activity.scanners.SelectInstrumentActivity;
import cylerel.activity.scanners.SelectScannerTypeActivity;
import cylerel.activity.selectcontract.FilterResultActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.activity.selectcontract.SwapHoldingsActivity;
import cylerel.activity.storage.WatchlistSyncActivity;
import cylerel.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import cylerel.activity.trades.TradingSettingsActivity;
import cylerel.activity.video.VideoActivity;
import cylerel.activity.webdrv.restapiwebapp.am.Gen2WebViewActivity;
import cylerel.activity.webdrv.restapiwebapp.balances.BalancesWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.discover.DiscoverActivity;
import cylerel.activity.webdrv.restapiwebapp.faq.FAQWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.lens.fin.FinLensWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.lens.impact.ImpLensWebActivity;
import cylerel.activity.webdrv.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.markets.MarketsWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.markets.MarketsWebAppContainerFragment;
import cylerel.activity.webdrv.restapiwebapp.news2.NewsActivity;
import cylerel.activity.webdrv.restapiwebapp.news2.NewsFragment;
import cylerel.activity.webdrv.restapiwebapp.optanalysis.OptAnalysisActivity;
import cylerel.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.pritato.PritaToActivity;
import cylerel.activity.webdrv.restapiwebapp.uservoice.UserVoiceActivity;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.global.homepage.GTHomepageFragment;
import cylerel.ibkey.IbKeyErrorMapper;
import cylerel.impact.account.details.AccountDetailsActivity;
import cylerel.impact.app.eventtrader.EventTraderContractBottomSheetDialog;
import cylerel.impact.app.unsupported.UnsupportedContractBottomSheetDialog;
import cylerel.impact.carbonoffsets.CarbonOffsetsWebAppActivity;
import cylerel.impact.contractdetails3.ContractDetailsActivity3;
import cylerel.impact.converter.ImpactCurrencyConverterActivity;
import cylerel.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet;
import cylerel.impact.explore.ExploreWebAppActivity;
import cylerel.impact.finlens.ImpactFinLensWebAppActivity;
import cylerel.impact.friendreferral.ImpactFriendReferralActivity;
import cylerel.impact.fyi.ImpactNotificationActivity;
import cylerel.impact.homepage.ImpactHomepageFragment;
import cylerel.impact.lens.ImpactLensSettingsWebAppActivity;
import cylerel.impact.lens.imp.ImpactImpLensWebAppActivity;
import cylerel.impact.list.ImpactListWebappActivity;
import cylerel.impact.login.ImpactFullAccessLoginActivity;
import cylerel.impact.options.ImpactOptionChainActivity;
import cylerel.impact.options.ImpactOptionExpirationActivity;
import cylerel.impact.options.exercise.ImpactOptionExerciseActivity;
import cylerel.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import cylerel.impact.orders.ImpactOrderEditActivity;
import cylerel.impact.orders.OrderStatusBottomSheetDialogFragment;
import cylerel.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import cylerel.impact.portfolio.ImpactPortfolioContainerActivity;
import cylerel.impact.portfolio.ImpactPortfolioContainerFragment;
import cylerel.impact.quotes.ImpactQuotesActivity;
import cylerel.impact.quotes.ImpactQuotesFragment;
import cylerel.impact.search.ImpactQueryContractActivity;
import cylerel.impact.transactionhistory.ImpactTransactionHistoryActivity;
import cylerel.impact.transactionhistory.ImpactTransactionHistoryFragment;
import cylerel.impact.webdrv.restapiwebapp.news2.ImpactNewsFragment;
import cylerel.impact.welcome.ImpactWelcomeActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.base.ActivityUpgradeCallback;
import combo.ComboSubscription;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.BaseClient;
import cylerel.shared.fyi.FyiDialogs;
import cylerel.shared.fyi.NotificationMode;
import cylerel.shared.persistent.PersistentStore;
import cylerel.shared.persistent.SharedPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.selectcontract.RedirectTarget;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.SelectContractIntents;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

import java.util.HashMap;
import java.util.Map;

import cylerel.activity.quotes.QuotesSubscription;

import app.broker.ActivityTracker;
import app.broker.AppServiceLocator;
import app.broker.AppServices;
import app.broker.AppSessionFacade;
import app.broker.ActivityRegistry;
import app.broker.ActivityLauncher;
import app.broker.ActivityOpener;
import app.broker.ClassIntentRegistry;
import app.broker.ContextAction;
import app.broker.FragmentNavigator;
import app.broker.IdLauncher;
import app.broker.LaunchIntentProvider;
import app.broker.OrderIntentFactory;
import app.broker.PlatformAccess;
import app.broker.PlatformExtension;
import app.broker.PortfolioNavigator;
import app.broker.RecordViewer;
import app.broker.StringIntentFactory;
import app.broker.StringLauncher;
import app.broker.SubscriptionManager;
import app.broker.TradeIntentFactory;
import app.broker.UserVoiceIntentFactory;
import app.broker.MultiIntentFactory;
import app.broker.BottomSheetFactory;
import app.broker.ContextChecker;
import app.broker.ContextIntentFactory;

import accountdata.AccountValues;
import accountdata.AccountSummary;

import utils.OrderPredicate;
import utils.LogUtils;

import app.contract.SecType;

import accounts.AccountId;
import dialogs.DialogDismisser;
import fyi.FyiHandler;
import app.secure.HostEnvironment;
import keyerror.KeyErrorInfo;
import launchpad.TradeLaunchpadAction;
import listeners.FyiListener;
import login.LoginCredentials;
import login.LoginSettings;
import marketdata.MarketDataRecord;
import mktdata.MktDataRequest;
import navigation.NavigationAware;
import notifications.NotificationState;
import options.OptionChainParams;
import optionchain.OptionWizardConfig;
import wizard.OptionWizardParams;
import strings.ResourceStrings;
import ssoserver.AuthHeader;
import threading.ThreadRunner;
import threading.ThreadUtils;
import ticker.MarketDataRequester;

/**
 * Bridge provider implementation and host environment implementation
 */
public class TwsPlatformBridge implements AppServiceLocator, ResourceIds, HostEnvironment, ThreadRunner {

    /**
     * Returned by getPlatformAccess and used by getApplication. Every method looks up the TwsApp
     * or TwsPlatform singleton when it is called and caches nothing here, so it always works
     * against the instance that is current at that moment.
     */
    public final PlatformAccess platformAccess = new PlatformAccess() {
        @Override
        public Application getApplication() { return TwsApp.getInstance(); }

        @Override
        public void registerPush(PushServiceRequest connectionHandler) {
            // The request goes straight to TwsApp.startOrStopPushService. This object keeps no
            // record of it, so whether push is started or stopped is decided there.
            TwsApp.getInstance().startOrStopPushService(connectionHandler);
        }

        @Override
        public TwsPushConnectionHandler getPushService() {
            return TwsApp.getInstance().getPushConnectionHandler();
        }

        @Override
        public boolean isPlatformReady() { return TwsApp.isInitialized(); }

        @Override
        public BaseTwsPlatform getPlatform() { return TwsPlatform.getInstance(); }

        @Override
        public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean unregisterOnStop) {
            // The unregisterOnStop flag is passed to TwsApp.registerReceiverCompat unchanged. This
            // object does not track the receiver, so TwsApp owns its later unregistering.
            TwsApp.getInstance().registerReceiverCompat(receiver, filter, unregisterOnStop);
        }
    };

    /**
     * Returned by getTradeFactory. It adapts BaseUIUtil helpers to the ContextChecker interface
     * and adds two fixed table-display rules.
     */
    public ContextChecker contextChecker = new ContextChecker() {

        @Override public int getPermissionState(String permission, Context context) {
            // BaseUIUtil.checkPermission gives a boolean. It is turned into
            // PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) so callers can
            // compare the result with the platform constants.
            return BaseUIUtil.checkPermission(permission, context) ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
        }

        @Override public boolean isEnabled(Context context) {
            return BaseUIUtil.isContextEnabled(context);
        }

        /** An empty bid/ask cell shows " - " (no setting turns it off). */
        @Override public boolean showDashForEmpty(Context context) {
            return true;
        }

        /** The sign colour of the column's value: the row's text of the field the column type names. */
        @Override public int getValueColor(control.ContractInfo rowData, int columnType) {
            // A null row yields null text, and that null is still passed to getColorForValue. The
            // colour chosen for missing text is therefore up to that helper, with the application
            // as its context.
            String text = rowData != null ? rowData.getString(columnType) : null;
            return BaseUIUtil.getColorForValue(text, TwsApp.getInstance());
        }
    };

    /**
     * Returned by getPortfolioFactory. Both methods apply the same test: a page counts only if
     * PortfolioPages.bySymbol finds its symbol and that page is user-enabled.
     */
    public final PortfolioNavigator portfolioNavigator = new PortfolioNavigator() {

        @Override public Intent intentFor(Context context, PortfolioPageNames page) {
            // The activity class comes from the registry, so the Impact flavour opens
            // ImpactPortfolioContainerActivity and the standard one opens
            // PortfolioContainerActivity.
            Intent i = new Intent(context, getActivityRegistry().portfolioActivity());
            String symbol = page.symbol();
            PortfolioPages p = PortfolioPages.bySymbol(symbol);
            // If the symbol is unknown (bySymbol returns null) or the page is disabled, the intent
            // is still returned, just without the page-name extra. It still opens the portfolio
            // activity, only with no page named.
            if (p != null && p.userEnabled())
                i.putExtra("cylerel.activity.tabbed.page.name", symbol);
            return i;
        }

        // Applies the same test as intentFor, so a caller can check a page here before asking for
        // its intent.
        @Override public boolean isSupported(PortfolioPageNames pageNames) {
            PortfolioPages p = PortfolioPages.bySymbol(pageNames.symbol());
            return p != null && p.userEnabled();
        }
    };

    /**
     * Returned by getPageIntents. It produces intents that end in TaxOptimizerWebAppActivity,
     * either through contract selection or directly.
     */
    public final TradeIntentFactory tradeIntentFactory = new TradeIntentFactory() {

        @Override public Intent intentFor(Context context) {
            // Opens contract selection with RedirectTarget.TAX_OPTIMIZER. The first array holds
            // three types (INDEX, BAG, FOREX) and the second argument is the joined codes of all
            // types. How each list is applied is up to SelectContractIntents.
            return SelectContractIntents.createRedirectIntent(context,
                    new String[]{   SecType.INDEX.toString(),
                                    SecType.BAG.toString(),
                                    SecType.FOREX.toString()},
                    SecType.joinTypeCodes(SecType.getAllTypes()),
                    RedirectTarget.TAX_OPTIMIZER);
        }



        // The conid is always set. Each string is set on WebAppUrlData only when it is non-empty,
        // so null and "" both leave that field unset. For example, side "BUY" with qty "" sets the
        // side and no quantity.
        @Override public Intent intentForTrade(Context context, int conid, String accountId, String side, String qty, String orderType) {
            Intent intent = new Intent(context, TaxOptimizerWebAppActivity.class);
            WebAppUrlData data = new WebAppUrlData();
            data.setConid(conid);
            if (StringUtils.isNotEmpty(accountId))
                data.setAccountId(accountId);
            if (StringUtils.isNotEmpty(side))
                data.setSide(side);
            if (StringUtils.isNotEmpty(qty))
                data.setQuantity(qty);
            if (StringUtils.isNotEmpty(orderType))
                data.setOrderType(orderType);

            // Uses the same extra key as startOptionExercise, so both web-app screens read their
            // data from one key.
            intent.putExtra("cylerel.activity.webapp.url.data", data);
            return intent;
        }

    };

    /**
     * Returned by getClassProvider. It gives the same flavour-dependent converter intent as the
     * static getConverterIntent.
     */
    public final LaunchIntentProvider launchIntentProvider = context -> getConverterIntent(context);

    /**
     * Returned by getBottomSheetFactory. Each call makes a new
     * OrderStatusBottomSheetDialogFragment through newInstance.
     */
    public final BottomSheetFactory bottomSheetFactory = OrderStatusBottomSheetDialogFragment::newInstance;

    /**
     * Impact calls its converter's getStartIntent with (null, false) and the standard flavour
     * calls its own with (null). Neither passes any data from the caller.
     */
    public static Intent getConverterIntent(final Context context) {
        if (control.ControlFlags.isImpact())
            return ImpactCurrencyConverterActivity.getStartIntent(context, null, false);
        return ConverterActivity.getStartIntent(context, null);
    }

    public static void showTradeLaunchpad(final Context context) {
        // Does nothing unless the context is a BaseActivity and the app is the Impact flavour. In
        // the standard flavour this call has no effect.
        if (context instanceof BaseActivity && control.ControlFlags.isImpact()) {
            final FragmentManager fragMgr = ((FragmentActivity) context).getSupportFragmentManager();
            // Runs pending transactions first so that a sheet shown by a commit still in the queue
            // is found by the tag lookup. Without this, two quick calls could each see no fragment
            // and show two sheets.
            fragMgr.executePendingTransactions();
            // The tag "trade_launchpad" is both the lookup key and the show tag. At most one
            // launchpad sheet per fragment manager is added through this method.
            if (fragMgr.findFragmentByTag("trade_launchpad") == null) {
                ImpactTradeLaunchpadBottomSheet.newInstance().show(fragMgr, "trade_launchpad");
            }
        }
    }

    /**
     * Returned by getSubscriptionManager. Every method forwards to static members of
     * AccountSubscriptionKeys, so all subscription state lives there and is shared, not held by
     * this bridge.
     */
    public SubscriptionManager subscriptionManager = new SubscriptionManager() {
        @Override public void unsubscribeAll() {
            AccountSubscriptionKeys.unsubscribeAll();
        }

        @Override public void addListener(BaseSubscription.SubscriptionKey key) {
            AccountSubscriptionKeys.addListener(key);
        }

        @Override public void subscribe(final BaseSubscription sub) {
            AccountSubscriptionKeys.subscribe(sub);
        }

        @Override public void register(BaseSubscription sub) {
            AccountSubscriptionKeys.register(sub);
        }

        @Override public AccountSummary getAccountSummary() {
            return AccountSubscriptionKeys.accountSummary();
        }

        @Override public AccountValues getAccountValues() {
            return AccountSubscriptionKeys.accountValues();
        }

        @Override public void unsubscribe(BaseSubscription sub) {
            AccountSubscriptionKeys.unsubscribe(sub);
        }

        @Override public void resubscribe() {
            AccountSubscriptionKeys.resubscribe();
        }

        @Override public MarketDataRecord getMarketData(int conId) {
            return AccountSubscriptionKeys.marketData(conId);
        }

        @Override public BaseSubscription.SubscriptionKey getListener() {
            return AccountSubscriptionKeys.accountKey;
        }

        @Override public BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key) {
            return AccountSubscriptionKeys.subscriptionFor(key);
        }

        @Override public boolean isSubscribed() {
            // Reports true exactly when AccountSubscriptionKeys has a non-null active
            // subscription.
            return AccountSubscriptionKeys.activeSubscription() != null;
        }

        @Override public MarketDataRequester getTickerStore() {
            return AccountSubscriptionKeys.tickerStore();
        }

        @Override public ComboSubscription getComboSubscription() {
            return AccountSubscriptionKeys.comboSubscription();
        }

        @Override public QuotesSubscription quotesSubscription() {
            return AccountSubscriptionKeys.quotesSubscription();
        }
    };

    /**
     * The second argument is handed to openPortfolioLink as the URL, which sends it as the
     * "source" parameter.
     */
    public final FragmentNavigator fragmentNavigator = (activity, page) -> openPortfolioLink(activity, page);
    /**
     * Same behaviour as activityRegistry.openOptionExercise: both go through the static
     * startOptionExercise.
     */
    public final ActivityLauncher activityLauncher = (a, c) -> startOptionExercise(a, c);
    public final StringLauncher stringLauncher = (c, p) -> {
        CompleteLoginCQEMessagesActivity.startActivity(c, p);
    };
    /**
     * Returned by getScannerLauncher. It opens the stock scanner filters for the given scanner
     * type.
     */
    public final java.util.function.BiConsumer<Context, cylerel.impact.search.scanner.ScannerType> contextAction = (context, cat) -> { ScannerFiltersActivity.startStockScanner(context, cat); };
    /**
     * Returned by getLinkFactory. It opens option analysis for an integer conid.
     */
    public final IdLauncher idLauncher = (context,id) -> openOptAnalysis(context, id);
    /**
     * One TwsPlatformExtension is created per bridge and handed out by getPlatformExtension on
     * every call.
     */
    public final PlatformExtension platformExtension = new TwsPlatformExtension();

    /**
     * Returned by getActivityRegistry and used by the nested objects here. Every flavour-dependent
     * getter tests the flags when called, so results follow runtime flag changes instead of being
     * fixed at construction.
     */
    public final ActivityRegistry activityRegistry = new ActivityRegistry() {
        @Override
        public Class alraFenModifyOrderActivity() {
            return AlraFenModifyOrderActivity.class;
        }

        @Override
        public Class iaOpenAccountActivity() {
            return IAOpenAccountActivity.class;
        }

        @Override
        public Class calendarActivity() {
            return CalendarActivity.class;
        }

        @Override
        public Class contactUsActivity() {
            return ContactUsActivity.class;
        }

        @Override
        public Class welcomeActivity() {
            return control.ControlFlags.isImpact() ? ImpactWelcomeActivity.class : WelcomeActivity.class;
        }

        @Override
        public Class gen2WebViewActivity() {
            return Gen2WebViewActivity.class;
        }

        @Override
        public Class valreDexFragment() {
            return control.ControlFlags.isImpact() ? ImpactTransactionHistoryFragment.class : ValreDexFragment.class;
        }

        @Override
        public Class homepageFragment() {
            // GlobalTrader is tested before Impact, so if both flags are on, GTHomepageFragment
            // wins. HomepageFragment is used only when neither flag is set.
            return control.ControlFlags.isGlobalTrader() ?
                    GTHomepageFragment.class :
                    control.ControlFlags.isImpact() ?
                            ImpactHomepageFragment.class :
                            HomepageFragment.class;
        }

        @Override
        public Class alraFenActivity() {
            return AlraFenActivity.class;
        }

        @Override
        public Class contractDetailsActivity() {
            // The Impact flag is checked first, and the settings flag is read only outside Impact.
            // The choice is: Impact gives 3, isNewContractDetails gives 4, otherwise 2.
            return control.ControlFlags.isImpact() ?
                    ContractDetailsActivity3.class :
                    control.Control.getInstance().getSettings().isNewContractDetails() ?
                            ContractDetailsActivity4.class :
                            ContractDetailsActivity2.class;
        }

        @Override
        public Class fyiActivity() {
            // The choice is the same as notificationActivity's. fyiDialogs builds its intents from
            // this method.
            return control.ControlFlags.isImpact() ? ImpactNotificationActivity.class : NotificationActivity.class;
        }

        @Override
        public Class quotesFragment() {
            return control.ControlFlags.isImpact() ? ImpactQuotesFragment.class : QuotesFragment.class;
        }

        @Override
        public Class orderEditActivity() {
            return control.ControlFlags.isImpact() ? ImpactOrderEditActivity.class : OrderEditActivity.class;
        }

        @Override
        public Class postTradeExperienceActivity() {
            return control.ControlFlags.isImpact() ?
                    ImpactPostTradeExperienceActivity.class : PostTradeExperienceActivity.class;
        }

        @Override
        public Class quotesActivity() {
            return control.ControlFlags.isImpact() ? ImpactQuotesActivity.class : QuotesActivity.class;
        }

        @Override
        public Class conditionEditActivity() {
            return ConditionEditActivity.class;
        }

        @Override
        public Class valreDexActivity() {
            return control.ControlFlags.isImpact() ? ImpactTransactionHistoryActivity.class : ValreDexActivity.class;
        }

        @Override
        public Class queryContractActivity() {
            return control.ControlFlags.isImpact() ? ImpactQueryContractActivity.class : QueryContractActivity.class;
        }

        @Override
        public Class newsFragment() {
            return control.ControlFlags.isImpact() ? ImpactNewsFragment.class : NewsFragment.class;
        }

        @Override
        public Class marketsFragment() {
            return MarketsWebAppContainerFragment.class;
        }

        @Override
        public Class accountActivity() {
            return control.ControlFlags.isImpact() ? AccountDetailsActivity.class : AccountActivity.class;
        }

        @Override
        public Class alertEditActivity() {
            return AlertEditActivity.class;
        }

        @Override
        public Class listWebappActivity() {
            return ImpactListWebappActivity.class;
        }

        @Override
        public Class portfolioFragment() {
            return control.ControlFlags.isImpact() ?
                    ImpactPortfolioContainerFragment.class :
                        PortfolioContainerFragment.class;
        }

        @Override
        public Class portfolioActivity() {
            return control.ControlFlags.isImpact() ? ImpactPortfolioContainerActivity.class : PortfolioContainerActivity.class;
        }

        @Override
        public Class scannerActivity() {
            return ScannerActivity.class;
        }

        @Override
        public Class selectInstrumentActivity() {
            return SelectInstrumentActivity.class;
        }

        @Override
        public Class editFiltersActivity() {
            return EditFiltersActivity.class;
        }

        @Override
        public Class scannersListActivity() {
            return ScannersListActivity.class;
        }

        @Override
        public Class deliveryIntentActivity() {
            return DeliveryIntentActivity.class;
        }

        @Override
        public Intent intentForHelp(Context context) {
            // Impact gets a plain intent to its welcome activity. The standard flavour uses
            // WelcomeActivity.createStartIntent with true, so the two flavours start differently.
            return control.ControlFlags.isImpact() ?
                    new Intent(context, ImpactWelcomeActivity.class) : WelcomeActivity.createStartIntent(context, true);
        }

        @Override
        public Intent intentForAlerts(Context context) {
            return TwsFriendReferralActivity.createStartIntent(context);
        }

        @Override
        public Intent intentForWebPage(Context context, WebAppUrlData data) {
            return NewsActivity.getStartIntent(context, data);
        }

        @Override
        public Class mtaActivity() {
            return MtaActivity.class;
        }

        @Override
        public Class fullAccessLoginActivity() {
            return control.ControlFlags.isImpact() ?
                    ImpactFullAccessLoginActivity.class : FullAccessLoginActivity.class;
        }

        @Override
        public Class loginHostActivity() {
            // The login host class is whatever PlatformLoginHost.activityClass returns; no flag is
            // tested here.
            return PlatformLoginHost.activityClass();
        }

        @Override
        public Class customerVerificationActivity() {
            return IbKeyCustomerVerificationActivity.class;
        }

        @Override
        public Class alraFenOrderEntryActivity() {
            return AlraFenOrderEntryActivity.class;
        }

        @Override
        public Class ibKeyChallengeSingleInstanceActivity() {
            return IbKeyChallengeActivitySingleInstance.class;
        }

        @Override
        public Class ibKeyChallengeActivity() {
            return IbKeyChallengeActivity.class;
        }

        @Override
        public Class ibKeyLandingActivity() {
            return IbKeyLandingActivity.class;
        }

        @Override
        public Class optionExerciseListActivity() {
            return OptionExerciseListActivity.class;
        }

        @Override
        public void openOptionExercise(Activity activity, String conidEx) {
            // Reuses the static starter, so the read-only account check in startOptionExercise
            // applies here too.
            startOptionExercise(activity, conidEx);
        }

        @Override
        public Class watchlistSyncActivity() {
            return WatchlistSyncActivity.class;
        }

        @Override
        public Class videoActivity() {
            return VideoActivity.class;
        }

        @Override
        public Class mtaTargetActivity() {
            // Returns the same class as mtaActivity.
            return MtaActivity.class;
        }

        @Override
        public Class swapHoldingsActivity() {
            return SwapHoldingsActivity.class;
        }

        @Override
        public Class selectScannerTypeActivity() {
            return SelectScannerTypeActivity.class;
        }

        @Override
        public Class filterResultActivity() {
            return FilterResultActivity.class;
        }

        @Override
        public Class recurringInvestmentCreateActivity() {
            return RecurringInvestmentCreateActivity.class;
        }

        @Override
        public Class notificationActivity() {
            return control.ControlFlags.isImpact() ? ImpactNotificationActivity.class : NotificationActivity.class;
        }

        @Override
        public Class faqActivity() {
            return FAQWebAppActivity.class;
        }

        @Override
        public Class marketsActivity() {
            return MarketsWebAppActivity.class;
        }

        @Override
        public Intent intentForDeepLink(Context context, Uri uri) {
            return IbKeySIdEnableUserActivity.createStartIntent(context, uri);
        }

        @Override
        public Class balancesActivity() {
            return BalancesWebAppActivity.class;
        }

        @Override
        public Class taxOptimizerActivity() {
            return TaxOptimizerWebAppActivity.class;
        }

        @Override
        public Class ibBotActivity() {
            return IBBotActivity.class;
        }

        @Override
        public Class closeAllPositionsActivity() {
            return CloseAllPositionsActivity.class;
        }

        @Override
        public Class tradeLaunchpadFragment() {
            return TwsTradeLaunchpadFragment.class;
        }

        @Override
        public Class exploreActivity() {
            return ExploreWebAppActivity.class;
        }

        @Override
        public Intent intentForImpactFriendReferral(Context context) {
            return ImpactFriendReferralActivity.createStartIntent(context);
        }

        @Override
        public Intent intentForContact(Context context, String cid, String id, String categoryId, String subID) {
            return IbKeyCardPushPreAuthActivity.createStartIntent(context, cid, id, categoryId, subID);
        }

        @Override
        public Intent intentForUri(Activity activity, Uri uri) {
            return TradingSettingsActivity.getStartingIntent(activity, uri);
        }

        @Override
        public Class carbonOffsetsActivity() {
            return CarbonOffsetsWebAppActivity.class;
        }

        @Override
        public Class optionExpirationActivity() {
            return ImpactOptionExpirationActivity.class;
        }
    };

    /**
     * Returned by getFyiCenter. The three show methods share createFyiIntent and openIntent. They
     * differ only in the notification-mode extra and in the second extra each adds.
     */
    public FyiDialogs fyiDialogs = new FyiDialogs() {

        @Override public void showDialogOnce(Activity activity, boolean forIBPush) {
            LogUtils.logDebug("IFyiProvider.openTwsPushMessages");
            final Intent i = createFyiIntent(activity);
            i.putExtra("cylerel.fyi.notification_mode", NotificationMode.TWS_PUSH.codeName());
            // The TWS push mode puts its flag under "cylerel.ib_push.expand_latest_unread", while
            // FYI mode uses "cylerel.fyi.expand_latest_unread". The receiving screen reads a
            // different key per mode.
            i.putExtra("cylerel.ib_push.expand_latest_unread", forIBPush);
            openIntent(activity, i);
        }

        @Override public void showDialogForState(Activity activity, boolean expandLatestUnread) {
            LogUtils.logDebug("IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread);
            final Intent i = createFyiIntent(activity);
            i.putExtra("cylerel.fyi.notification_mode", NotificationMode.FYI.codeName());
            i.putExtra("cylerel.fyi.expand_latest_unread", expandLatestUnread);
            openIntent(activity, i);
        }

        @Override public void showDialogForRequest(Activity activity, int requestCode) {
            LogUtils.logDebug("IFyiProvider.openBulletinScreen(...) expandLatestUnread == ");
            final Intent i = createFyiIntent(activity);
            i.putExtra("cylerel.fyi.notification_mode", NotificationMode.BULLETIN.codeName());
            // In bulletin mode the request code is sent under the extra key
            // "cylerel.act.order.orderId".
            i.putExtra("cylerel.act.order.orderId", requestCode);
            openIntent(activity, i);
        }

        public final Intent createFyiIntent(final Context activity) {
            // The target class comes from the registry's fyiActivity, so the flavour decides
            // between ImpactNotificationActivity and NotificationActivity.
            return new Intent(activity, getActivityRegistry().fyiActivity());
        }

        public final void openIntent(final Activity activity, final Intent i) {
            // A NavigationAware activity gets the start as a callback to navigateAway. The new
            // screen opens only when that activity calls it back, not right away.
            if (activity instanceof NavigationAware) {
                ((NavigationAware)activity).navigateAway(() -> BaseUIUtil.startActivity(activity, i));
            } else {
                BaseUIUtil.startActivity(activity, i);
            }
        }

        @Override public void dismissDialog(final Activity activity) {
            // Posted through BaseUIUtil.post, so the dismissal runs later, not inside the caller's
            // current call.
            BaseUIUtil.post(() -> DialogDismisser.dismiss(activity));
        }

        @Override public boolean isDialogShowing() {
            // Checks in priority order and returns handleClick's result for the first match: an
            // unseen TWS push, then unread bulletins, then FYI. For example, if the push has been
            // seen and the host has 2 unread bulletins, the Bulletin source is used. A null host
            // skips the bulletin check and falls through to FYI.
            AsyncHost master = AccountSession.getInstance().getHost();
            if (!NotificationState.getInstance().twsPushSeen())
                return HeaderNotificationMgr.handleClick(AppServices.getTopActivity(), HeaderNotificationMgr.ClickSource.TwsPush);
            if (master != null && master.getNotificationCenter().getBulletins().unreadCount() > 0)
                return HeaderNotificationMgr.handleClick(AppServices.getTopActivity(), HeaderNotificationMgr.ClickSource.Bulletin);
            return HeaderNotificationMgr.handleClick(AppServices.getTopActivity(), HeaderNotificationMgr.ClickSource.Fyi);
        }

        @Override public void showDialogFromActivity(Activity activity) {
            // Activities that do not implement FyiListener are ignored. This method and showDialog
            // differ only in which listener callback they fire.
            if (activity instanceof FyiListener)
                ((FyiListener)activity).onFyisUpdated();
        }

        @Override public void showDialog(Activity activity) {
            if (activity instanceof FyiListener)
                ((FyiListener)activity).onInNutshellFyiCountUpdated();
        }

        @Override public DialogFragment getDialog() {
            // Returns a new BulletinFragmentDialog on each call; nothing is shared between calls.
            return new BulletinFragmentDialog();
        }
    };
    /**
     * Returned by getDialogFactory. Both methods hand the work to the ActivityCollapser singleton,
     * which pops activities until it reaches the criteria or the class and then runs the callback.
     */
    public final ActivityOpener activityOpener = new ActivityOpener() {

        @Override public void openWithOptions(Activity activity, OrderPredicate options, ActivityUpgradeCallback callback) {
            ActivityCollapser.getInstance().collapseToCriteria(activity, options, callback);
        }

        @Override public void openClass(Activity ctx, Class targetActivityClass, ActivityUpgradeCallback callback) {
            ActivityCollapser.getInstance().collapseToActivityWithCallback(ctx, targetActivityClass, callback);
        }
    };

    /**
     * Returned by getContextAction. It has the same effect as showTradeLaunchpad, so it is a no-op
     * outside Impact.
     */
    public final TradeLaunchpadAction tradeLaunchpadAction = context -> showTradeLaunchpad(context);

    /**
     * Returned by getProfileFactory. It gives four lens intents: the impact lens, settings for
     * Lens.IMPACT, the financial lens, and settings for Lens.FIN. Each picks the Impact or the
     * standard activity by flag.
     */
    public final MultiIntentFactory viewNavigator = new MultiIntentFactory() {
        @Override
        public Intent intentForFirst(Context context) {
            return control.ControlFlags.isImpact() ?
                    ImpactImpLensWebAppActivity.Companion.createIntent(context) : ImpLensWebActivity.getStartIntent(context);
        }

        @Override
        public Intent intentForSecond(Context context) {
            return control.ControlFlags.isImpact() ?
                    ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT) :
                    LensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT);
        }

        @Override
        public Intent intentForThird(Context context) {
            return control.ControlFlags.isImpact() ?
                    ImpactFinLensWebAppActivity.getStartIntent(context) : FinLensWebAppActivity.getStartIntent(context);
        }

        @Override
        public Intent intentForFourth(Context context) {
            return control.ControlFlags.isImpact() ?
                    ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.FIN) :
                    LensSettingsWebAppActivity.getStartIntent(context, Lens.FIN);
        }
    };

    /**
     * Returned by getOrderFactory. It builds fundamentals web-app intents; the two lines after it
     * are returned by getContextFactory and getIntentFactory.
     */
    public final OrderIntentFactory orderIntentFactory = FundamentalsWebAppActivity::createIntent;
    public final ContextIntentFactory worldwideIntentFactory = PritaToActivity::getStartIntent;
    public final StringIntentFactory discoverIntentFactory = DiscoverActivity::getStartIntent;

    /**
     * Returned by getRecordViewer. It pairs the market data that the unsupported-contract dialog
     * declares as required with the call that shows that dialog. A caller can request the data
     * before calling showRecord.
     */
    public final RecordViewer unsupportedRecordViewer = new RecordViewer() {
        @Override
        public MktDataRequest getRecordViewModel() {
            return UnsupportedContractBottomSheetDialog.requiredMktData();
        }

        @Override
        public void showRecord(FragmentActivity activity, Record r) {
            UnsupportedContractBottomSheetDialog.showDialog(activity, r);
        }
    };

    public final RecordViewer eventTraderRecordViewer = new RecordViewer() {
        @Override
        public MktDataRequest getRecordViewModel() {
            return EventTraderContractBottomSheetDialog.requiredMktData();
        }

        @Override
        public void showRecord(FragmentActivity activity, Record r) {
            // Unlike the unsupported viewer, this builds the fragment from the record and shows it
            // on the activity's support fragment manager.
            EventTraderContractBottomSheetDialog.newInstance(r).show(activity.getSupportFragmentManager());
        }
    };

    /**
     * Returned by getStartupAction. It forwards to UserVoiceActivity.prepareStartIntent.
     */
    public final UserVoiceIntentFactory userVoiceIntentFactory = UserVoiceActivity::prepareStartIntent;

    /**
     * Returned by getNavigationFactory. It chooses between the option wizard and option-chain
     * screens. "First" is the chain entry that may redirect to the wizard, and "second" is the
     * wizard itself.
     */
    public final ClassIntentRegistry optionWizardRegistry = new ClassIntentRegistry() {
        @Override
        public Class getSecondClass() {
            // Only the flavour flag is checked here. OptionWizardConfig plays no part, unlike in intentForFirst
            // and getFirstClass.
            if (!ControlFlags.isImpact()) {
                return TwsOptionWizardWebAppActivity.class;
            } else {
                return ImpactOptionsWizardWebAppActivity.class;
            }
        }

        @Override
        public Intent intentForSecond(Context context, OptionWizardParams params) {
                // Impact passes only the conid to its wizard, while the standard wizard receives
                // the whole params object.
                if (ControlFlags.isImpact())
                    return ImpactOptionsWizardWebAppActivity.getStartActivityIntent(context, params.conid());
                return TwsOptionWizardWebAppActivity.getStartActivityIntent(context, params);
        }

        @Override
        public Intent intentForFirst(Context current, OptionChainParams params) {
            // The Impact outcomes work like this. If the wizard is disabled, the legacy chain is
            // returned. If the wizard is enabled and current is not the wizard, the wizard is
            // returned. If the wizard is enabled and current is already the wizard activity, the
            // legacy chain is returned.
            if (ControlFlags.isImpact()) {
                // Both candidate intents are built before any check. The record lookup in legacyChainIntent
                // therefore runs even when the wizard intent ends up being returned.
                Intent ow = intentForSecond(current, new OptionWizardParams(params.conid()));
                Intent legacy = legacyChainIntent(current, params.conid(), params.openSettings());
                if (!OptionWizardConfig.isEnabled()) {
                    return legacy;
                }
                if (!isCurrentActivity(ow, current)) {
                    // in case we already are in this activity no multiple instances are allowed
                    return ow;
                }
                return legacy;
            }

            // Outside Impact, the legacy-option-chains setting decides between OptionChainActivity
            // and WebAppComboActivity; the wizard is not considered. Both receive conid, symbol,
            // exchange and expiry from params.
            if (PersistentConfig.instance.isShowLegacyOptionChains()) {
                return OptionChainActivity.getStartActivityIntent(current,
                        params.conid(),
                        params.symbol(),
                        params.exchange(),
                        params.expiry(),
                        false,
                        -1);
            } else {
                return WebAppComboActivity.getStartActivityIntent(
                        current,
                        params.conid(),
                        params.symbol(),
                        params.exchange(),
                        params.expiry(),
                        false);
            }
        }

        @Override
        public Class getFirstClass() {
            // This must stay in step with the class choice made in intentForFirst. Unlike intentForFirst, it returns the
            // wizard class whenever the wizard is enabled, without checking which activity is
            // current.
            if (ControlFlags.isImpact()) {
                return OptionWizardConfig.isEnabled() ?
                        ImpactOptionsWizardWebAppActivity.class :
                        ImpactOptionChainActivity.class;
            }

            // This picks the same class as the non-Impact branch of intentForFirst, so for the
            // standard flavour the class and the intent agree.
            if (PersistentConfig.instance.isShowLegacyOptionChains()) {
                return OptionChainActivity.class;
            } else {
                return WebAppComboActivity.class;
            }
        }

        // The symbol comes from the record Control holds for this conid, not from the caller's
        // params. The conid must therefore be one that Control knows.
        public final Intent legacyChainIntent(Context current, String conid, boolean settings) {
            return ImpactOptionChainActivity.getStartActivityIntentWithOpenSettings(
                    current,
                    conid,
                    Control.getInstance().getRecordForCode(conid).symbol(),
                    settings);
        }

        // Compares names: the intent component's fully qualified class name against the canonical
        // name of the context's runtime class. For a top-level activity both use the same dotted
        // form, so passing the wizard activity itself as current gives true.
        public final boolean isCurrentActivity(Intent intent, Context current) {
            return intent.getComponent().getClassName().equals(current.getClass().getCanonicalName());
        }
    };

    @Override
    public PlatformAccess getPlatformAccess() {
        return platformAccess;
    }

    /**
     * The logging methods forward to LogUtils at the matching level: warning, debug, info, the
     * flagged variant, and error with its cause. Nothing is filtered here.
     */
    @Override
    public void warning(String message) {
        LogUtils.logWarning(message);
    }

    @Override
    public void debug(String message) {
        LogUtils.logDebug(message);
    }

    @Override
    public void log(String message) {
        LogUtils.logInfo(message);
    }

    @Override
    public void log(String message, boolean details) {
        LogUtils.logWithFlag(message, details);
    }

    @Override
    public void err(String message, Throwable reason) {
        LogUtils.logErrorWithCause(message, reason);
    }

    @Override
    public FyiDialogs getFyiCenter() {
        return fyiDialogs;
    }

    @Override
    public FyiHandler getFyiHandler(final Object eventTag) {
        // Returns null for every tag, since no handler is supplied here. Callers must cope with a
        // null result.
        return null;
    }

    @Override
    public boolean extLogEnabled() {
        return LogUtils.isExtLogEnabled();
    }

    @Override
    public SessionData getSessionInfo() {
        // Returns null when there is no BaseClient instance. Otherwise the session data is read
        // through the static BaseClient.getControl(), not through the instance just checked.
        final BaseClient client = BaseClient.getInstance();
        return client != null ? BaseClient.getControl().getSessionData() : null;
    }

    @Override
    public boolean isIbPushExtendedLog() {
        return PersistentConfig.instance.isIbPushExtendedLog();
    }

    @Override
    public ContentRefresher getBaseActivityHelper(Activity activity) {
        // Only a BaseActivity supplies a helper, namely its navigation drawer. Any other activity
        // gets null.
        if (activity instanceof BaseActivity)
            return ((BaseActivity)activity).navigationDrawer();
        return null;
    }

    @Override
    public ActivityOpener getDialogFactory() {
        return activityOpener;
    }

    @Override
    public TradeLaunchpadAction getContextAction() {
        return tradeLaunchpadAction;
    }

    @Override
    public void attachActivity(Activity activity) {
        // Delegates to the deposit sheet, which either starts a deposit or shows a dialog; the
        // decision is made inside DepositBottomSheetFragment.
        DepositBottomSheetFragment.depositOrShowDialog(activity);
    }

    @Override
    public boolean isInitialized() {
        // Reports whatever DepositBottomSheetFragment.allowDepositOrShowDialog returns, despite
        // the method name.
        return DepositBottomSheetFragment.allowDepositOrShowDialog();
    }

    @Override
    public void showFragment(FragmentManager manager, Activity activity, String messageKey) {
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(manager, activity, messageKey);
    }

    @Override
    public boolean isSupported() {
        return AppBuildInfo.isSupported();
    }

    @Override
    public String getSdkVersion() {
        return AppBuildInfo.getSdkVersion();
    }

    @Override
    public Application getApplication() {
        // Goes through platformAccess, so this ends at TwsApp.getInstance() as well.
        return getPlatformAccess().getApplication();
    }

    @Override
    public void requestPermissions(Context activity, String[] permissions) {
        Intent intent = new Intent(activity, OneCancelsAnotherOrderActivity.class);
        intent.putExtra("cylerel.form.selectcontract.companySearchSecTypes", permissions);
        activity.startActivity(intent);
    }

    @Override
    public boolean isRegistered() {
        return false;
    }

    @Override
    public OrderIntentFactory getOrderFactory() {
        return orderIntentFactory;
    }

    @Override
    public boolean isFeatureEnabled() {
        // True exactly when Control reports demo mode.
        return Control.isDemoMode();
    }

    @Override
    public byte[] getKey() {
        return Control.getInstance().getEncryptionKey();
    }


    @Override
    public void prepare() {
        // Resets the platform store (the platform's AccountId settings).
        new AccountId(AppServices.getPlatformStore().getAccountId()).reset();
    }

    @Override
    public void setAccount(String accountSpec) {
        LogUtils.logWarning(accountSpec);
    }

    @Override
    public void runOnMainThread(final Runnable run) {
        // Delegates to BaseTwsPlatform.runOnUiThread. Any queuing or ordering of runnables is
        // decided there.
        BaseTwsPlatform.runOnUiThread(run);
    }

    @Override
    public void runWhenReady(Runnable run) {
        // On the UI thread the runnable runs synchronously and has finished before this returns.
        // From any other thread it is handed to runOnMainThread and this returns at once, so
        // callers cannot rely on it having run.
        if (ThreadUtils.isUiThread())
            run.run();
        else
            runOnMainThread(run);
    }

    @Override
    public void setCredentials(LoginCredentials credentials) {
        // Unlike isDialogShowing, there is no null check on the host. The session must have a host
        // before this or showMessage is called.
        AccountSession.getInstance().getHost().setLoginCredentials(credentials);
    }

    @Override
    public void showMessage(final String message) {
        AccountSession.getInstance().getHost().showMessage(message);
    }

    @Override
    public StringIntentFactory getIntentFactory() {
        // The getters from here on return fields created with this object, so each call yields the
        // same instance. Getter and field names often differ: this one returns the discover
        // factory, and getTradeFactory returns contextChecker.
        return discoverIntentFactory;
    }

    @Override
    public FragmentNavigator getHelperFactory() {
        return fragmentNavigator;
    }

    @Override
    public ContextIntentFactory getContextFactory() {
        return worldwideIntentFactory;
    }

    @Override
    public TradeIntentFactory getPageIntents() {
        return tradeIntentFactory;
    }

    @Override
    public ActivityLauncher getActivityLauncher() {
        return activityLauncher;
    }

    @Override
    public StringLauncher getAlertFactory() {
        return stringLauncher;
    }

    public java.util.function.BiConsumer<Context, cylerel.impact.search.scanner.ScannerType> getScannerLauncher() {
        return contextAction;
    }

    @Override
    public IdLauncher getLinkFactory() {
        return idLauncher;
    }

    @Override public UserVoiceIntentFactory getStartupAction() {
        return userVoiceIntentFactory;
    }

    @Override
    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    @Override public PersistentStore getPersistentStore() {
        // Fetches the SharedPersistentStorage singleton on each call instead of keeping a field.
        return SharedPersistentStorage.getInstance();
    }

    @Override
    public MultiIntentFactory getProfileFactory() {
        return viewNavigator;
    }

    @Override
    public LaunchIntentProvider getClassProvider() {
        return launchIntentProvider;
    }

    @Override
    public PortfolioNavigator getPortfolioFactory() {
        return portfolioNavigator;
    }

    @Override
    public BottomSheetFactory getBottomSheetFactory() {
        return bottomSheetFactory;
    }

    @Override
    public ContextChecker getTradeFactory() {
        return contextChecker;
    }

    @Override
    public PlatformExtension getPlatformExtension() {
        return platformExtension;
    }

    @Override
    public Class getMainClass() {
        // ActivityTracker answers this and getTopActivity, so both reflect whichever activity it
        // currently records.
        return ActivityTracker.getCurrentActivityClass();
    }

    @Override
    public AppSessionFacade getSessionFacade() {
        return AccountSession.getInstance();
    }

    @Override
    public void startLaunch(Context context, ActivityResultLauncher launcher, ConditionsEditorRequest request) {
        // The editor is started for a result through the caller's launcher, with the extra boolean
        // fixed to true.
        OrderConditionsActivity.startForResult(context, launcher, request, true);
    }

    // creates the platform on first use, otherwise switches an existing one to the TwsApp context only
    @Override
    public void setPlatformContext(BaseTwsPlatform.PlatformContext context) {
        BaseTwsPlatform platform = TwsPlatform.getInstance();
        if (platform == null) {
            // On the first call, init receives whichever context is passed, TwsApp or any other.
            TwsPlatform.init(context);
        } else if (context == BaseTwsPlatform.PlatformContext.TwsApp) {
            platform.switchContext(context);
        }
    }

    public static void startOptionExercise(Activity activity, String conId) {
        // The conid goes into WebAppUrlData.conidEx under the shared url-data key. The class
        // follows the Impact flag, just like the registry's other flavour-dependent choices.
        Class activityClass = ControlFlags.isImpact() ?
                ImpactOptionExerciseActivity.class : OptionExerciseActivity.class;
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("cylerel.activity.webapp.url.data", new WebAppUrlData().conidEx(conId));

        // With no active account, RoRwSwitchLogic runs first and the exercise screen is started in
        // its callback with the context that callback supplies. Otherwise the given activity
        // starts it directly.
        if (control.Control.getInstance().hasNoActiveAccount()) {
            RoRwSwitchLogic.launchForActivity(activity,
                    given -> startActivityFromIntent(intent, (Context) given));
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openOptAnalysis(final Context context, final int conId) {
        // Forwards the integer conid to OptAnalysisActivity.startOptAnalysis unchanged.
        OptAnalysisActivity.startOptAnalysis(context, conId);
    }

    public final void openPortfolioLink(FragmentActivity activity, String url) {
        // The given URL is sent as the "source" parameter to the AuthHeader URL builder. The built
        // URL is opened by PortfolioLinkOpener, with the registry's IA open-account activity as
        // the target class.
        Map<String, String> params = new HashMap<>();
        params.put("source", url);
        PortfolioLinkOpener.INSTANCE.open(activity, AuthHeader.INSTANCE.builder().buildUrl(params),
                getActivityRegistry().iaOpenAccountActivity());
    }

    @Override
    public RecordViewer getRecordViewer() {
        // getRecordViewer gives the unsupported-contract viewer and getRouter gives the
        // event-trader viewer. Both share the RecordViewer interface.
        return unsupportedRecordViewer;
    }

    @Override
    public RecordViewer getRouter() {
        return eventTraderRecordViewer;
    }

    @Override
    public ClassIntentRegistry getNavigationFactory() {
        return optionWizardRegistry;
    }

    @Override
    public Activity getTopActivity() {
        return ActivityTracker.getCurrentActivity();
    }

    @Override
    public String getAppVersion() {
        return AppBuildInfo.versionName();
    }

    @Override
    public Map getProperties() {
        return LoginSettings.properties();
    }

    @Override
    public void reset() {
        // Unlike getSessionInfo, this does not check the BaseClient instance for null. A client
        // must exist before reset is called.
        BaseClient.getInstance().reset();
    }

    @Override
    public ActivityRegistry getActivityRegistry() {
        return activityRegistry;
    }

    @Override
    public KeyErrorInfo mapError(KeyCallbackError e) {
        // Wraps the callback error in a new IbKeyErrorMapper on each call.
        return new IbKeyErrorMapper(e);
    }

    @Override
    public IPlatformAccessor getPlatformAccessor() {
        // Builds a new AccountId around the application on each call, so no accessor is shared
        // between calls.
        return new AccountId(getApplication());
    }

    @Override
    public String getPhoneTypeName(PhoneType phoneType) {
        // MOBILE, MOBILE_WORK and MOBILE_OTHER map to their own strings, and any other value falls
        // back to the mobile string. Because the comparison uses ==, a null phone type also ends
        // up with the mobile string.
        return ResourceStrings.getString((phoneType == PhoneType.MOBILE) ? R.string.IBKEY_ENABLE_USER_PHONE_TYPE_MOBILE
                : (phoneType == PhoneType.MOBILE_WORK) ? R.string.IBKEY_ENABLE_USER_PHONE_TYPE_WORK
                : (phoneType == PhoneType.MOBILE_OTHER) ? R.string.IBKEY_ENABLE_USER_PHONE_TYPE_OTHER
                : R.string.IBKEY_ENABLE_USER_PHONE_TYPE_MOBILE);
    }

    public static void startActivityFromIntent(final Intent intent, final Context c) {
        // Used as the callback in startOptionExercise. It starts the intent from whatever context
        // the read-only switch hands back.
        c.startActivity(intent);
    }

}
