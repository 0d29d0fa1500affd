/*
 * Shows market data for a contract. One header field is shown while collapsed, and a table of the
 * remaining fields appears when expanded. The security type picks both field lists, and getFlags
 * requests the full set only when expanded. If the host record's type is known at construction,
 * the lists are built right away. Otherwise updateFromRecord looks up the underlying's record and,
 * if that type is still unknown, listens for a SEC_TYPE change to reveal the section. release
 * removes that listener.
 */
package cylerel.activity.contractdetails2;

import fields.FieldIds;
import fields.FieldSet;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsHolder;
import app.contract.SecType;

import cylerel.app.R;
import cylerel.shared.persistent.SectionDescriptor;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import utils.LogUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public  class MarketDataSection extends BaseCdSectionWrapper {

    public static SectionDescriptor mktDataSectionDescriptor = SectionDescriptor.MARKET_DATA;
    /**
     * The underlying's record, looked up once when this section has no contract type.
     */
    public Record marketRecord;
    /**
     * Set only when marketRecord's type was unknown at lookup. release uses it to detach.
     */
    public RecordListener recordListener;
    public SecType secType;

    public FieldSet flagsList;
    public List flagFields;

    public List nonTopFlagFields;
    public FieldSet topFlagsList;
    public List topFlagFields;

    public MarketDataFieldView topFieldView;
    public ContractDetailsFlagsTable flagsTable;


    public MarketDataSection(ViewGroup baseContainerView, ContractDetailsHost activity, ContractDetailsHolder data) {
        super(mktDataSectionDescriptor.id(), baseContainerView, activity, data, R.layout.contract_details_section_mkt_data, mktDataSectionDescriptor.title());
        // The type comes from the host record's security type code. Null or unknown types skip
        // setup, and the section stays without lists until updateFromRecord resolves the
        // underlying.
        final SecType secType = SecType.fromCode(activity.record().secType());
        if (!SecType.isNullOrUnknown(secType))
            setContractType(secType);
    }

    @Override
    public void initSection(Object data) {

    }

    @Override
    public View createSectionView(String secName) {
        View view = super.createSectionView(secName);
        final ViewGroup headerExtra = (ViewGroup) view.findViewById(R.id.sectionTitleExtraContainer);
        // Inflates the value and label views into the header. MarketDataFieldView later finds them
        // by id under the section view.
        LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_mkt_data_value, headerExtra);
        return view;
    }

    /**
     * The market state is derived from the record's availability string and passed to every view
     * that colors itself.
     */
    @Override
    public void updateFromRecord(Record record) {
        String user = record.marketDataAvailability();
        final int marketState = BaseUIUtil.getMarketDataState(record, user, false);
        // With a type set, the header value updates on every change, but the table only while
        // expanded, matching the collapsed field set from getFlags.
        if (hasContractType()) {
            if (topFieldView != null)
                topFieldView.updateValue(record, marketState);
            if (isExpanded()) {
                if (flagsTable != null)
                    flagsTable.update(record, marketState);
            }

        } else {
            final String conid = record.underlyingConid();
            if (StringUtils.isNotEmpty(conid)) {
                // The null check makes the underlying lookup happen once. Later calls in this
                // branch do nothing.
                if (marketRecord == null) {
                    marketRecord = Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(new ConidExchange(conid), null, null);
                    SecType type = SecType.fromCode(marketRecord.secType());
                    // A known forex underlying hides the section and any other known type shows
                    // it. An unknown type waits for the listener.
                    if (type == SecType.UNKNOWN) {
                        recordListener = new MarketDataRecordListener();
                        marketRecord.addListener(recordListener);
                    } else
                        setSectionVisible(type != SecType.FOREX);
                }
            }
        }
    }

    /**
     * The whole section starts hidden, and setSectionVisible calls in this class decide when it
     * appears.
     */
    @Override
    public void bindViews() {
        BaseUIUtil.setVisible(getSectionView(), false);
    }

    @Override
    public FieldSet getFlags() {
        return isExpanded() ? flagsList : topFlagsList;
    }

    /**
     * Acts only when the type changes. It rebuilds the field lists, passes the type to the
     * subscription, and requests a record refresh so the new fields are fetched. It then hides the
     * section for CFD or when the type has no fields.
     */
    @Override
    public void setContractType(SecType secType) {
        if (!secType.equals(this.secType)) {
            super.setContractType(secType);
            this.secType = secType;
            initFlagLists();
            ContractDetailsSubscription sb = getSubscription();
            sb.setSecType(this.secType);
            sb.setRefreshRequired(true);
            setSectionVisible(this.secType != SecType.CFD && !flagFields.isEmpty());
        }
    }

    /**
     * Adds CFD_INFO for CFD, so both the full and top sets of a CFD request it.
     */
    public final FieldSet buildFlags(List flags) {
        FieldSet set = ContractDetailsMarketField.createFlagsList(flags);
        if (secType == SecType.CFD)
            set.add(FieldIds.CFD_INFO);
        return set;
    }

    /**
     * Maps the type to a full field list and a top field list. An unmatched type gets empty lists
     * and a GONE view, and setContractType then also hides it through the isEmpty check.
     */
    public void initFlagLists() {
        if (secType.equals(SecType.STOCK)) {
            flagFields = ContractDetailsMarketField.STK_FLAGS;
            topFlagFields = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (secType.equals(SecType.CFD)) {
            flagFields = ContractDetailsMarketField.CFD_FLAGS;
            topFlagFields = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (secType.equals(SecType.FUTURES)) {
            flagFields = ContractDetailsMarketField.FUT_FLAGS;
            topFlagFields = ContractDetailsMarketField.FUT_TOP_FLAG;
        } else if (secType.equals(SecType.FUTURES_OPTIONS) || secType.equals(SecType.BAG)) {
            flagFields = ContractDetailsMarketField.FOP_BAG_FLAGS;
            topFlagFields = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (secType.equals(SecType.OPTIONS)) {
            flagFields = ContractDetailsMarketField.OPT;
            topFlagFields = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (secType.equals(SecType.INDEX)) {
            flagFields = ContractDetailsMarketField.IND_FLAGS;
            topFlagFields = ContractDetailsMarketField.IND_TOP_FLAG;
        } else if (secType.equals(SecType.WARRANT) || secType.equals(SecType.IOPT)) {
            flagFields = ContractDetailsMarketField.WAR_IOPT_FLAGS;
            topFlagFields = ContractDetailsMarketField.WAR_IOPT_TOP_FLAG;
        } else if (secType.equals(SecType.FOREX) || secType.equals(SecType.COMMODITY)) {
            flagFields = ContractDetailsMarketField.CASH_CMDY_FLAGS;
            topFlagFields = ContractDetailsMarketField.CASH_CMDY_TOP_FLAG;
        } else {
            flagFields = new ArrayList();
            topFlagFields = new ArrayList();
            getSectionView().setVisibility(View.GONE);
        }

        // The table gets the full list minus the top fields, so the header field is never repeated
        // in the table.
        nonTopFlagFields = new ArrayList(flagFields);
        nonTopFlagFields.removeAll(topFlagFields);
        flagsList = buildFlags(flagFields);
        topFlagsList = buildFlags(topFlagFields);

        // Both views are rebuilt on every type change, replacing any previous ones.
        topFieldView = new MarketDataFieldView(getSectionView(), topFlagFields);

        flagsTable = new ContractDetailsFlagsTable(getHost(), getData(), nonTopFlagFields, getContentContainer());
    }

    /**
     * Binds one market field to the header's value and label views and colors the value by market
     * state.
     */
    public static class MarketDataFieldView {

        public ContractDetailsMarketField field;

        public final TextView valueView;
        public final TextView labelView;

        public final int haltedBgColor;
        public final int delayedBgColor;
        public final int primaryTextColor;

        public final int haltedFgColor;
        public final int frozenFgColor;

        /**
         * Both views start GONE and stay so until a non-empty value arrives. The theme colors are
         * read once here.
         */
        public MarketDataFieldView(View parentView, List<ContractDetailsMarketField> fields) {
            valueView = (TextView) parentView.findViewById(R.id.value);
            labelView = (TextView) parentView.findViewById(R.id.label);

            // only a single field is supported, additional fields are ignored
            if (fields.size() > 0) {
                field = fields.get(0);
                labelView.setText(field.labelResourceId());
            }

            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            Context ctx = parentView.getContext();
            haltedBgColor = BaseUIUtil.getThemeColor(ctx, R.attr.halted_bg);
            delayedBgColor = BaseUIUtil.getThemeColor(ctx, R.attr.delayed_bg);
            primaryTextColor = BaseUIUtil.getThemeColor(ctx, R.attr.primary_text);
            haltedFgColor = BaseUIUtil.getThemeColor(ctx, R.attr.halted_fg);
            frozenFgColor = BaseUIUtil.getThemeColor(ctx, R.attr.frozen_fg);
        }

        /**
         * An empty or missing value still sets the text and colors but never shows the views. Once
         * shown, the views are not hidden again by this method.
         */
        public void updateValue(Record record, int marketState) {
            String text = "";
            if (field != null)
                text = field.recordValue(record);
            boolean hasValue = StringUtils.isNotEmpty(text);

            if (hasValue) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }
            valueView.setText(text);
            applyColors(valueView, marketState);
        }


        /**
         * Delayed takes precedence over halted for the background. Halted colors apply only when
         * state 5 coincides with an inactive PIN requirement. For example, state 5 with the PIN
         * active gives a transparent background and primary text, and state 6 gives a transparent
         * background with frozen text.
         */
        public final void applyColors(TextView v, int marketState) {
            // market state 1 is delayed, 5 is halted, 6 is frozen
            final boolean hasHaltedAcc = (marketState == 5) && !Control.getInstance().pinRequired().isActive();

            int backgroundColor;

            if (marketState == 1) {
                backgroundColor = delayedBgColor;
            } else if (hasHaltedAcc) {
                backgroundColor = haltedBgColor;
            } else {
                backgroundColor = ResourceStrings.getColor(R.color.transparent_black);
            }

            v.setBackgroundColor(backgroundColor);
            v.setTextColor(
                    (hasHaltedAcc) ? haltedFgColor :
                    (marketState == 6) ? frozenFgColor :
                    primaryTextColor);
        }
    }

    /**
     * Waits on the underlying's record until its type becomes known, then detaches itself and
     * shows the section for any type but forex.
     */
    public
    class MarketDataRecordListener implements RecordListener {
        @Override
        public void onRecordChanged(Record r, FieldIdSnapshot change) {
            // Ignores changes that do not include SEC_TYPE.
            boolean refresh = !LogUtils.isEmpty(change) && change.get(FieldIds.SEC_TYPE) != null;
            if (refresh) {
                SecType type = SecType.fromCode(r.secType());
                if (type != SecType.UNKNOWN) {
                    // Detaches before the visibility check, so a forex type or a null activity
                    // leaves the section hidden with no further callbacks.
                    r.removeListener(this);
                    if (type != SecType.FOREX) {
                        final Activity a = getHost().activity();
                        if (a != null) {
                            // Visibility changes touch views, so they are posted to the activity's
                            // UI thread.
                            a.runOnUiThread(() -> refreshMarketData());
                        }
                    }
                }
            }

        }

        public final void refreshMarketData() {
            MarketDataSection.this.setSectionVisible(true);
        }

        /**
         * Only SEC_TYPE is requested from the record for this listener.
         */
        @Override
        public FieldSet getFieldSet() {
            return new FieldSet(FieldIds.SEC_TYPE);
        }
    }

    /**
     * Detaches the underlying listener if one was registered, then lets the base release run.
     */
    @Override
    public void release() {
        if (marketRecord != null && recordListener != null)
            marketRecord.removeListener(recordListener);
        super.release();
    }
}
