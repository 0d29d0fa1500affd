/*
 * Shows the underlying contract of the current contract as a clickable panel with ticker, last
 * price, price change and company logo. The section has no market data of its own: the underlying
 * record arrives through updateFromUnderlyingRecordUi, which stores it in the subscription and
 * redraws the panel. The subscription keeps that last record, so a newly bound fragment is redrawn
 * at once and a tap on the section opens contract details for the underlying. The logo is fetched
 * at most once per created view, guarded by m_logoRequested.
 */
package cylerel.impact.contractdetails3.sections;

import fields.FieldIds;
import fields.FieldSet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.contract.ContractDetailsNavigator;

import control.ContractInfo;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.contractdetails.BasePricePanel;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.logos.CompanyLogoLoader;
import cylerel.shared.util.BaseUIUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import app.login.AccountSubscriptionKeys;

import org.json.JSONException;

/**
 * Section with underlying conid details.
 * Contains:
 * - Ticker
 * - Last price
 * - Price change
 * - Brand icon
 */
public class ContractDetailsUnderlyingFragment extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription> {

    /**
     * This is null until onViewCreatedGuarded, and it is replaced with a new panel for every new
     * view.
     */
    private UnderlyingPanel m_underlyingPanel;
    /**
     * There is one flag per fragment instance. The logo is requested at most once per view; the
     * flag is cleared when the view and panel are rebuilt.
     */
    private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);

    /**
     * These are the fields wanted on the underlying record, returned through
     * underlyingMktDataFlags.
     */
    private static final FieldSet UNDERLYING_FLAGS = new FieldSet(
            FieldIds.SYMBOL,
            FieldIds.CONTRACT_DESCRIPTION,
            FieldIds.LAST_PRICE,
            FieldIds.CHANGE,
            FieldIds.CHANGE_PERCENT,
            FieldIds.CLOSE_PRICE
    );

    @Override
    public UnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... OBJECTS) {
        return new UnderlyingSubscription(key);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsUnderlyingFragment";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscription is obtained before the superclass builds the view, so it exists by the
        // time the click handler and updates look it up.
        getOrCreateSubscription();
        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException{
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The flag is reset so the new view's logo view gets its own logo request.
        m_logoRequested.set(false);
        m_underlyingPanel = new UnderlyingPanel((ViewGroup) view);
        // The whole section view is the click target. If no subscription exists, the error is
        // logged and nothing opens.
        view.setOnClickListener(v -> {
            final UnderlyingSubscription s = getSubscription();
            if (s != null) {
                s.openContractDetails();
            } else {
                logger().err(".onViewCreatedGuarded can't open contract details due subscription is null");
            }
        });
    }

    @Override
    public FieldSet underlyingMktDataFlags() {
        return UNDERLYING_FLAGS;
    }

    @Override
    public void updateFromUnderlyingRecordUi(Record rec) {
        final UnderlyingSubscription s = getSubscription();
        if (s != null) {
            // The record is kept even when the panel is null, so onFragmentBound and
            // openContractDetails can use it later.
            s.setRecord(rec);
        }
        if (m_underlyingPanel != null) {
            m_underlyingPanel.updateUi(rec);
        }
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        //this section doesn't have own mkt data
    }

    public static class UnderlyingSubscription extends StatefulSubscriptionActivity {

        /**
         * This holds the last underlying record, or null until setRecord is first called.
         */
        public Record record;

        public UnderlyingSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);

            AccountSubscriptionKeys.register(this);
        }

        @Override
        public void subscribe() {
            // nothing here
        }

        @Override
        public void onFragmentBound(ActivityFeatures features) {
            super.onFragmentBound(features);
            // The field is read once into a local so the null check and the call see the same
            // record. A newly bound fragment is redrawn only when a record exists and the fragment
            // is a ContractDetailsSection.
            final Record underlyingRecord = record;
            if (underlyingRecord != null && features instanceof ContractDetailsSection) {
                ((ContractDetailsSection)features).updateFromUnderlyingRecordUi(underlyingRecord);
            }
        }

        @Override
        public void unsubscribe() {
            //nothing here
        }

        public void openContractDetails() {
            final Activity activity = activity();
            // The method returns silently when the activity is not a FragmentActivity or when no
            // underlying record has arrived yet.
            if (!(activity instanceof FragmentActivity)) {
                return;
            }
            final ContractInfo contractInfo = record;
            if (contractInfo == null) {
                return;
            }

            // Navigation uses the underlying record's contract key and type, not those of the
            // contract on screen.
            new ContractDetailsNavigator().open(
                    new RunnableDialogState(),
                    (FragmentActivity)activity,
                    contractInfo.contractKey(),
                    contractInfo.contractType()
            );

        }

        public void setRecord(Record record) {
            this.record = record;
        }
    }

    /**
     * The class is inner, not static, so it can reach the enclosing fragment's logger and logo
     * flag.
     */
    public class UnderlyingPanel extends BasePricePanel {

        public final ViewGroup container;
        public ImageView companyLogoView;
        public TextView symbolView;
        public TextView lastPriceView;
        public TextView priceChangeView;

        /**
         * Views missing from the layout stay null; updateLogo, setLogoBitmap and updateUi check
         * the logo and price change views before using them.
         */
        public UnderlyingPanel(ViewGroup cont) {
            super(cont.getContext());
            container = cont;
            companyLogoView = cont.findViewById(R.id.companyLogo);
            symbolView = cont.findViewById(R.id.symbol);
            lastPriceView = cont.findViewById(R.id.lastPrice);
            priceChangeView = cont.findViewById(R.id.priceChange);
        }

        /**
         * This is the loader callback. A null bitmap hides the logo view, and a layout pass is
         * requested after the visibility change.
         */
        public final void setLogoBitmap(Bitmap logoBitmap) {
            if (logoBitmap != null && companyLogoView != null) {
                BaseUIUtil.scaleBitmap(logoBitmap, companyLogoView);
            }

            BaseUIUtil.setVisibleOrGone(companyLogoView, logoBitmap != null);
            container.requestLayout();
        }

        public final void updateLogo(Record r1) {
            // With no conidExchange the flag is left unset, so a later update can still request
            // the logo. getAndSet checks and marks in one atomic step, so only the first caller
            // per view starts a load.
            if (companyLogoView != null && r1.conidExchange() != null) {
                AtomicBoolean logoRequested = getLogoRequested(ContractDetailsUnderlyingFragment.this);
                if (!logoRequested.getAndSet(true)) { // request logo just once
                    CompanyLogoLoader.instance().loadLogo(r1.conidExchange().conid(),
                            CompanyLogoLoader.CompanyLogoType.ORIGINAL,
                            companyLogoView.hashCode(),
                            this::setLogoBitmap
                    );
                }
            }
        }

        public void updateUi(Record r1) {
            updateLogo(r1);
            BaseMarketDataFragment.updateTextView(symbolView, r1.symbolInfo().symbol());
            // The price is formatted with the record's own price format before being shown.
            BaseMarketDataFragment.updateTextView(lastPriceView, String.valueOf(BaseUIUtil.formatPrice(r1.lastPrice(), r1.getPriceFormat())));
            if (priceChangeView != null) {
                updatePriceChange(priceChangeView, r1);
            } else { //send error, it should not happened
                ContractDetailsUnderlyingFragment.this.logger().err(".updateFromRecordUi can't update price change. Text field was not initialized");
            }
        }
    }

    /**
     * This is the static accessor used by UnderlyingPanel.updateLogo to reach the per-fragment
     * flag.
     */
    public static AtomicBoolean getLogoRequested(ContractDetailsUnderlyingFragment contractDetailsUnderlyingFragment) {
        return contractDetailsUnderlyingFragment.m_logoRequested;
    }
}
