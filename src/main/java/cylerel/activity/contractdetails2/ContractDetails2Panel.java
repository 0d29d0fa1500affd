package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.broker.AppServices;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import cylerel.activity.contractdetails.BaseButtonsPanelAdapter;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import fields.FieldIds;
import fields.FieldSet;
import quotes.ChainRequest;
import quotes.QuotesPage;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * The trade panel of a contract details screen: its view (layout contract_details_buttons_panel) in the screen,
 * the contract's record it shows the trade state of (blocked: read-only or disabled; restricted: a trade
 * restriction or reasons it cannot be traded), and what its buttons do (order ticket, chart, watchlist, alert).
 * A limited view shows the panel without the full screen's extras; an embedded one has its buttons row hidden.
 */
public class ContractDetails2Panel {
    /** The record fields the panel's state comes from. */
    public static final FieldSet FIELDS = new FieldSet(FieldIds.SEC_TYPE, FieldIds.READ_ONLY, FieldIds.DISABLED,
            FieldIds.TRADE_RESTRICTION, FieldIds.TRADING_INELIGIBILITY_REASONS, FieldIds.RESTRICT_CHART, FieldIds.ALERTS_ALLOWED);

    private final Activity m_activity;
    private final View m_view;
    private final Record m_record;
    private final boolean m_limitedView;
    private final boolean m_embedded;
    private BaseButtonsPanelAdapter m_buttonsAdapter;

    public ContractDetails2Panel(Activity activity, ViewGroup parent, Record record, boolean limitedView, boolean embedded) {
        m_activity = activity;
        m_record = record;
        m_limitedView = limitedView;
        m_embedded = embedded;
        m_view = LayoutInflater.from(activity).inflate(R.layout.contract_details_buttons_panel, parent, false);
        parent.addView(m_view);
    }

    public View view() {
        return m_view;
    }

    public Activity activity() {
        return m_activity;
    }

    public Record record() {
        return m_record;
    }

    public boolean isLimitedView() {
        return m_limitedView;
    }

    public boolean isEmbedded() {
        return m_embedded;
    }

    /** The record has the contract's data (its security type came). */
    public boolean isReady() {
        return m_record != null && StringUtils.isNotEmpty(m_record.secType());
    }

    /** The contract cannot be traded here at all: read-only or disabled. */
    public boolean isBlocked() {
        return Boolean.TRUE.equals(m_record.readOnly()) || m_record.isDisabled();
    }

    /** Trading the contract is restricted (a restriction flag or reasons it is not eligible). */
    public boolean isTradingRestricted() {
        return m_record.hasRestriction() || m_record.tradingIneligibilityReasons().length > 0;
    }

    public boolean isChartAvailable() {
        return !Boolean.TRUE.equals(m_record.restrictChart());
    }

    /** Why the contract cannot be traded: the reasons the record gives, one a line, else the restricted text. */
    public CharSequence statusMessage() {
        String[] reasons = m_record.tradingIneligibilityReasons();
        return reasons.length > 0 ? android.text.TextUtils.join("\n", reasons) : ResourceStrings.getString(R.string.TRADING_RESTRICTED);
    }

    /** The buttons of the panel (they are told when the record changes). */
    public void setButtonsAdapter(BaseButtonsPanelAdapter adapter) {
        m_buttonsAdapter = adapter;
    }

    /** The record changed: the buttons show its state. */
    public void update() {
        if (m_buttonsAdapter != null) {
            m_buttonsAdapter.update();
        }
    }

    /** Opens the order ticket for the contract on that side ('B' buy, 'S' sell). */
    public void openOrder(char side) {
        Intent intent = BaseOrderEditFragment.getStartIntent(m_activity, null, null, ContractDetailsData.fromRecord(m_record), side, null,
                "ContractDetails", m_record.marketDataAvailability());
        m_activity.startActivity(intent);
    }

    public void openChart() {
        AppServices.getRouter().openChart(m_activity, m_record);
    }

    /**
     * Puts the contract on the current watchlist page (the first stored page when the Watchlist was not opened in the
     * session), unless the page holds it already, under any exchange.
     */
    public void addToWatchlist() {
        ChainRequest watchlists = ChainRequest.watchlists();
        if (watchlists == null) {
            watchlists = QuotesSubscription.storedWatchlists(null);
            watchlists.load();
        }
        QuotesPage page = watchlists.currentPage();
        if (page == null) {
            Toast.makeText(m_activity, R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            return;
        }
        int conid = m_record.conidExchange().conid();
        for (ConidKey row : page.rows()) {
            if (conid != 0 && row.conidExchange().conid() == conid) {
                return;
            }
        }
        ChainRequest.addToPage(page, new ConidKey(m_record.conidExchange()));
        watchlists.save();
    }

    /** Opens a new alert on the contract (in the selected account). */
    public void createAlert() {
        m_activity.startActivity(ContractDetailsOrderHelper.createAlertIntent(m_activity, ContractDetailsData.fromRecord(m_record),
                m_record.getSymbol(), Control.getInstance().getSelectedAccount()));
    }
}
