/*
 * Base activity for trade-detail screens that reads the trade's exec id, time and liquidation flag
 * from the launching intent. It reuses a located subscription or asks the subclass to create one,
 * then sets the subclass's layout. It also drives the liquidation-explanation dialog. Tapping the
 * liquidation entry shows that dialog, and the dialog itself is built in onCreateDialog. The
 * explanation comes either from the subscription's request, whose result arrives through
 * onCqeSucceeded or onCqeFailed, or from the dialog's default text. Trade details arriving later
 * go to the subclass only while the screen is active.
 */
package cylerel.activity.trades;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import control.Record;

import crypto.ContractClarificationOrigin;

import dc.TradeDetails;

import util.StringUtils;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.table.TableAdapter;

import strings.ResourceStrings;

import java.util.List;

import app.login.AccountSubscriptionKeys;

import r9.CqeDialog;

import w1.CqeResult;
import features.FeatureFlags;

import clarification.ClarificationCache;

public abstract class BaseTradeDetailsActivity<T extends TradeDetailsSubscription> extends BaseActivity<T> {

    /**
     * Filled from the intent in onCreateGuarded and passed on to onTradeDetailsUi.
     */
    private boolean m_liquidationTrade;
    private T m_tradeSubscription;
    /**
     * Non-null only once the liquidation dialog has been created; the CQE callbacks skip their
     * work while it is null.
     */
    private CqeDialog m_cqeDialog;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    public abstract void updateFromRecord(final Record record);

    @Override
    public T getSubscription() {
        return m_tradeSubscription;
    }

    public abstract void onOrderStatusUpdate(final orders.OrderSubscription orderSubscription, boolean success);
    public abstract void onTradeDetailsUi(final TradeDetails tradeDetails, final boolean isLiquidationTrade);

    public abstract T createSubscription(final String execid, final String time);

    public abstract int contentViewId();

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return AccountSubscriptionKeys.TRADE_DETAILS;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Reusing a located subscription keeps an existing one across activity re-creation, and a
        // new one is built only when none is found.
        T subscription = (T)locateSubscription();

        Intent intent = getIntent();

        // These keys match the extras written by BaseTradesFragment.openTradeDetails; a missing
        // liquidation flag counts as false.
        m_liquidationTrade = intent.getBooleanExtra("cylerel.trade.liquidation", false);
        String execId = intent.getStringExtra("cylerel.trade.execId");
        String time = intent.getStringExtra("cylerel.trade.time");

        m_tradeSubscription = subscription == null ? createSubscription(execId, time) : subscription;

        final int cId = contentViewId();

        setContentView(cId);

        final TwsToolbar tb = getTwsToolbar();

        // The layout may have no toolbar, in which case no close handler is wired.
        if (tb != null) {
             tb.getNavigationView().setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     finish();
                 }
             });
        }
    }

    private static final int LIQUIDATION_TRADE_DETAILS_DIALOG = 178;

    public void onLqtClicked() {
        // The dialog is shown first so that onCreateDialog has set m_cqeDialog before a request
        // result or the default explanation needs it.
        showDialog(LIQUIDATION_TRADE_DETAILS_DIALOG);
        // With the flag on, the subscription is asked for the explanation and replies through
        // onCqeSucceeded or onCqeFailed; otherwise the default text is shown at once.
        if (FeatureFlags.instance().isEnabled("explain_liquidation_trades")) {
            m_tradeSubscription.requestLiquidationTrades(this);
        } else {
            if (m_cqeDialog != null)
                m_cqeDialog.showDefaultExplanation();
        }
    }

    public void addContractClarificationRow(final TradeDetails tradeDetails, final TableAdapter tableAdapter, List<InfoTable.InfoRow> rows) {
        final String domain = tradeDetails.getDomain();
        // A row is added only for a non-empty domain whose clarification is not pending for the
        // POSITION origin.
        if (StringUtils.isNotEmpty(domain) && ClarificationCache.getInstance().isNotPending(domain, ContractClarificationOrigin.POSITION)) {
            final InfoTable.ClarificationRow infoClarificationRow = new InfoTable.ClarificationRow(domain);
            // When the clarification turns out to be a company-redirect domain, the row is dropped
            // from the adapter; in both cases the table is redrawn.
            infoClarificationRow.setClarificationType(isCompanyRedirectDomain -> {
                if (isCompanyRedirectDomain) {
                    tableAdapter.getRows().remove(infoClarificationRow);
                }
                tableAdapter.notifyDataSetChanged();
            });
            rows.add(infoClarificationRow);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == LIQUIDATION_TRADE_DETAILS_DIALOG) {
            // The dialog starts from the default explanation text and the subscription's current
            // CQE result. Its close action removes the dialog, so the next tap creates a fresh
            // one.
            m_cqeDialog = CqeDialog.create(this, ResourceStrings.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION), m_tradeSubscription.getCqeResult(), new Runnable() {
                @Override public void run() {
                    removeDialog(id);
                }
            });
            m_cqeDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
            return m_cqeDialog;
        }
        return super.onCreateDialog(id, args);
    }

    public void onCqeSucceeded(final CqeResult cqeResult) {
        // A result that arrives before the dialog exists is ignored.
        if (m_cqeDialog != null) {
            m_cqeDialog.showResult(cqeResult);
        }
    }

    public void onCqeFailed() {
        if (m_cqeDialog != null)
            m_cqeDialog.showDefaultExplanation();
    }

    public void onTradeDetails(final TradeDetails tradeDetails) {
        // Null details, or details that arrive while the screen is paused or destroyed, are
        // dropped so the UI is not touched.
        if (tradeDetails != null && !isPausedOrDestroyed()) {
            onTradeDetailsUi(tradeDetails, m_liquidationTrade);
        }
    }
}
