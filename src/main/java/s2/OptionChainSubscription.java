package s2;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.broker.AppServices;
import app.contract.ConidExchange;
import app.contract.SecType;
import app.login.AccountSubscriptionKeys;
import chain.LoadCallback;
import chain.OptionChain;
import chain.OptionContracts;
import chain.OptionExpiration;
import combo.ComboLeg;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import control.Record;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.ChainSettingsRowData;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.PricePanelDataHolder;
import marketdata.OrderSubscription;
import quotes.ChainRequest;
import quotes.QuotesPage;
import s1.LegsHolder;
import utils.ExpiryList;
import z7.OptionChainPage;
import z7.PageTracker;

/**
 * The legacy option chain of an underlying: loads its expirations (35=OC, on the chosen exchange)
 * as pages (those within the chain settings' time period), keeps the legs picked for a strategy,
 * and opens what the screen's buttons ask for: quote details of the one leg, order entry for the
 * leg or the combo of the legs, adding the underlying or the legs to the current watchlist.
 */
public class OptionChainSubscription extends BaseSubscription implements PricePanelDataHolder {
    private final String m_conid;
    private final String m_symbol;
    private final String m_secType;
    private final Record m_record;
    private final LegsHolder m_legsHolder = new LegsHolder();
    private final PageTracker m_pageTracker = new PageTracker();
    private volatile boolean m_comboMode;
    private volatile String m_exchange;
    private volatile OrderSubscription m_pricePanelSubscription;

    public OptionChainSubscription(OptionChainActivity activity, String conid, String symbol, String secType, Record record) {
        super(activity);
        m_conid = conid;
        m_symbol = symbol;
        m_secType = secType != null ? secType : SecType.OPTIONS.getCode();
        m_record = record;
        AccountSubscriptionKeys.register(this);
    }

    /** The underlying's conid (the key the screen finds this subscription again by). */
    public String getConidExchange() {
        return m_conid;
    }

    public String symbol() {
        return m_symbol;
    }

    /** The options' sec type (OPT, or FOP for options on futures). */
    public String optionSecType() {
        return m_secType;
    }

    public Record underlyingRecord() {
        return m_record;
    }

    public LegsHolder getLegsHolder() {
        return m_legsHolder;
    }

    public PageTracker pageTracker() {
        return m_pageTracker;
    }

    public boolean isComboMode() {
        return m_comboMode;
    }

    public void setComboMode(boolean comboMode) {
        m_comboMode = comboMode;
        if (!comboMode) {
            m_legsHolder.clear();
        }
    }

    @Override
    public OrderSubscription getSubscription() {
        return m_pricePanelSubscription;
    }

    @Override
    public void setSubscription(OrderSubscription subscription) {
        m_pricePanelSubscription = subscription;
        if (subscription != null) {
            subscription.setRecord(m_record);
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        loadChain();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        OrderSubscription panel = m_pricePanelSubscription;
        if (panel != null) {
            panel.setRecord(null);
        }
    }

    /** Another exchange of the chain: its expirations are loaded; false when it is the one shown. */
    public boolean changeExchange(String exchange) {
        if (exchange == null || exchange.equals(m_exchange)) {
            return false;
        }
        m_exchange = exchange;
        m_legsHolder.clear();
        loadChain();
        return true;
    }

    /** The chain settings changed (settings screen answered OK): the screen starts over with them. */
    public void onSettingsApplied() {
        runOnUi(() -> {
            OptionChainActivity activity = chainActivity();
            if (activity != null) {
                activity.onSettingsChanged();
            }
            loadChain();
        });
    }

    private OptionChainActivity chainActivity() {
        Activity activity = activity();
        return activity instanceof OptionChainActivity ? (OptionChainActivity) activity : null;
    }

    /** Loads the expirations; the pages are those within the settings' time period. */
    public void loadChain() {
        final OptionChain chain = new OptionChain(m_conid, null, m_secType, m_exchange);
        chain.load(false, new LoadCallback() {
            @Override
            public void fail(String text) {
                logger().err(".loadChain failed: " + text);
                runOnUi(() -> {
                    OptionChainActivity activity = chainActivity();
                    if (activity != null) {
                        activity.onFail();
                    }
                });
            }

            @Override
            public void onLoaded() {
                runOnUi(() -> onChainLoaded(chain));
            }
        });
    }

    private void onChainLoaded(OptionChain chain) {
        m_exchange = chain.exchange();
        String limit = lastDateOfPeriod(settingFor(ChainSettingsRowData.TIME_PERIOD));
        ExpiryList all = new ExpiryList();
        ExpiryList regular = new ExpiryList();
        ExpiryList weekly = new ExpiryList();
        ExpiryList shown = new ExpiryList();
        List<OptionChainPage> pages = new ArrayList<>();
        List<OptionExpiration> expirations = chain.expirations();
        List<OptionContracts> contracts = chain.contracts();
        for (int i = 0; i < expirations.size(); i++) {
            OptionExpiration expiration = expirations.get(i);
            all.add(expiration.date());
            (expiration.isRegular() ? regular : weekly).add(expiration.date());
            if (limit == null || expiration.date().compareTo(limit) <= 0) {
                shown.add(expiration.date());
                pages.add(new OptionChainPage(contracts.get(i)));
            }
        }
        m_pageTracker.setPages(pages);
        OptionChainActivity activity = chainActivity();
        if (activity != null) {
            activity.onExpiriesLoaded(all, regular, weekly, shown);
            ExpiryList exchanges = new ExpiryList();
            if (m_exchange != null) {
                exchanges.add(m_exchange);
            }
            activity.onExchangeChoicesLoaded(exchanges);
        }
    }

    /** The chain setting for this underlying (per contract), null when not set. */
    public String settingFor(String key) {
        AppSettings settings = UserPersistentStorage.getSettings();
        if (settings == null) {
            return null;
        }
        Map<?, ?> params = ChainSettingsRowData.STRIKES.equals(key) ? settings.getSettingsMap() : settings.getParamsFor(m_conid);
        Object value = params.get(key);
        return value != null ? value.toString() : null;
    }

    /** The last expiration date (yyyyMMdd) a time period ("2W", "3M", ...) shows; null for all. */
    static String lastDateOfPeriod(String period) {
        if (period == null || ChainSettingsRowData.ALL.equals(period) || period.length() < 2) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(period.substring(0, period.length() - 1));
        } catch (NumberFormatException e) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(period.endsWith("W") ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, count);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    /** Quote details of the one picked leg. */
    public void showQuoteDetails() {
        List<ComboLeg> legs = m_legsHolder.getLegs();
        Activity activity = activity();
        if (legs.size() != 1 || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AppServices.getRouter().contractDetailsActivity());
        intent.putExtra(ContractDetailsData.EXTRA, new ContractDetailsData(new ConidKey(legs.get(0).getContract())));
        activity.startActivity(intent);
    }

    /** The underlying goes onto the current watchlist. */
    public void addToWatchlist() {
        addToWatchlist(java.util.Collections.singletonList(new ConidKey(new ConidExchange(m_conid))));
    }

    /** The picked legs go onto the current watchlist. */
    public void addLegsToWatchlist() {
        List<ConidKey> keys = new ArrayList<>();
        for (ComboLeg leg : m_legsHolder.getLegs()) {
            keys.add(new ConidKey(leg.getContract()));
        }
        addToWatchlist(keys);
    }

    private void addToWatchlist(List<ConidKey> keys) {
        ChainRequest watchlists = ChainRequest.watchlists();
        QuotesPage page = watchlists != null ? watchlists.currentPage() : null;
        Activity activity = activity();
        if (page == null) {
            if (activity != null) {
                Toast.makeText(activity, R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        for (ConidKey key : keys) {
            ChainRequest.addToPage(page, key);
        }
        watchlists.save();
    }

    /** Order entry for the picked leg (the first, when several). */
    public void placeLegOrder() {
        List<ComboLeg> legs = m_legsHolder.getLegs();
        if (!legs.isEmpty()) {
            openOrderEntry(new ConidKey(legs.get(0).getContract()));
        }
    }

    /** Order entry for the combo of the picked legs (the leg itself when there is one). */
    public void placeComboOrder() {
        List<ComboLeg> legs = m_legsHolder.getLegs();
        if (legs.isEmpty()) {
            return;
        }
        if (legs.size() == 1) {
            placeLegOrder();
            return;
        }
        StringBuilder conidPart = new StringBuilder();
        for (ComboLeg leg : legs) {
            if (conidPart.length() > 0) {
                conidPart.append(';');
            }
            conidPart.append(leg.getContract().getConid()).append('/').append((int) leg.getPosition());
        }
        openOrderEntry(new ConidKey(new ConidExchange(conidPart.toString(), legs.get(0).getContract().exchange())));
    }

    private void openOrderEntry(ConidKey key) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AppServices.getRouter().orderEditActivity());
        intent.putExtra(ContractDetailsData.EXTRA, new ContractDetailsData(key, m_symbol));
        activity.startActivity(intent);
    }
}
