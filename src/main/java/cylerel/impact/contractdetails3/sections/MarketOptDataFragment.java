/*
 * Option market data section, shown only for options. It requests volume, bid, ask, high, low,
 * open, last and IV percentile. On each update it writes every non-empty value into its text
 * field, leaving earlier text in place when a value is empty, and it redraws today's band with
 * open and last markers, in the same way as MarketDataFragment's today band.
 */
package cylerel.impact.contractdetails3.sections;

import fields.FieldIds;
import fields.FieldSet;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import control.Record;

import cylerel.app.R;
import cylerel.impact.contractdetails3.components.HighLowTodayBand;

import app.contract.SecType;

import strings.ResourceStrings;

import org.json.JSONException;

import util.StringUtils;

public class MarketOptDataFragment extends BaseMarketDataFragment {

    private TextView m_low;
    private TextView m_high;
    private TextView m_ivPercentile;
    private TextView m_volumeToday;
    private TextView m_ask;
    private TextView m_bid;
    private HighLowTodayBand m_highLowToday;

    private static final String TODAY = ResourceStrings.getString(R.string.TODAY);

    /**
     * These are the fields this section asks for, returned by mktDataFlags.
     */
    private static final FieldSet MARKET_DATA_SECTION_FLAGS = new FieldSet (
            FieldIds.VOLUME,
            FieldIds.ASK,
            FieldIds.BID,
            FieldIds.HIGH,
            FieldIds.OPEN,
            FieldIds.LOW,
            FieldIds.LAST_PRICE,
            FieldIds.IV_PERCENTILE
    );

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data_option;
    }

    @Override
    public boolean isSectionHidden() {
        // The section is hidden for every type except OPTIONS.
        return secType() != SecType.OPTIONS;
    }

    @Override
    public String loggerName() {
        return "MarketOptDataFragment";
    }

    @Override
    public FieldSet mktDataFlags() {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_low = view.findViewById(R.id.low);
        m_high = view.findViewById(R.id.high);
        m_ivPercentile = view.findViewById(R.id.iv_percentile_value);
        m_volumeToday = view.findViewById(R.id.volume_today_value);
        m_ask = view.findViewById(R.id.ask_value);
        m_bid = view.findViewById(R.id.bid_value);
        m_highLowToday = view.findViewById(R.id.highLow_today);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {

        final String ask = record.askPrice();
        if (StringUtils.isNotEmpty(ask)) {
            m_ask.setText(ask);
        }

        final String bid = record.bidPrice();
        if (StringUtils.isNotEmpty(bid)) {
            m_bid.setText(bid);
        }

        // get today high/low values
        final String high = record.highPrice();
        // Double.MAX_VALUE marks a missing bound and is passed to the band unchanged when the high
        // or low string is empty.
        double maxValueToday = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(high)) {
            m_high.setText(high);
            maxValueToday = parsePrice(high);
        }

        final String low = record.lowPrice();
        double minValueToday = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(low)) {
            m_low.setText(low);
            minValueToday = parsePrice(low);
        }

        final String open = record.openPrice();
        final String mark = record.lastPrice();
        // These are parsed without an emptiness check, so their empty-string value comes from
        // parsePrice.
        final double openToday = parsePrice(open);
        final double lastToday = parsePrice(mark);

        final boolean invertedOpen = false;
        String openText = null;
        if (StringUtils.isNotEmpty(open)) {
            openText = ResourceStrings.format(R.string.IMPACT_OPEN_0, open);

        }
        String lastText = null;
        if (StringUtils.isNotEmpty(mark)) {
            lastText = ResourceStrings.format(R.string.IMPACT_LAST_0, mark);
        }


        // Arguments follow the stock section's today band: last and open each fill two slots with
        // their labels, and the flag is false.
        m_highLowToday.setValues(
                minValueToday,
                maxValueToday,
                openToday,
                lastToday,
                lastToday,
                lastText,
                openToday,
                openText,
                invertedOpen,
                TODAY
        );



        final String volumeToday = record.volume();
        // An empty volume leaves the previous text in place.
        if (StringUtils.isNotEmpty(volumeToday)) {
            m_volumeToday.setText(volumeToday);
        }


        final String ivPerc = record.ivPercentile();
        // The IV percentile is shown exactly as the record's string gives it.
        if (StringUtils.isNotEmpty(ivPerc)) {
            m_ivPercentile.setText(ivPerc);
        }
    }
}
