/*
 * Market data section for every security type except funds. It requests MARKET_DATA_SECTION_FLAGS
 * and on each record update fills text fields and three bands: today's range with open and last,
 * the 52-week range with prior close and last, and volume measured against twice the average
 * volume. A text field is overwritten only by a non-empty value, so an empty update keeps what was
 * shown before. The dividend row appears only for stocks that have both a yield and an amount, and
 * its history button opens DividendsActivity.
 */
package cylerel.impact.contractdetails3.sections;

import fields.FieldIds;
import fields.FieldSet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import contractdetails.ContractDetailsData;

import control.ControlFlags;
import control.Record;

import cylerel.app.R;
import cylerel.impact.contractdetails3.components.HighLowTodayBand;
import cylerel.impact.dividends.DividendsActivity;
import cylerel.shared.util.BaseUIUtil;

import app.contract.SecType;

import strings.ResourceStrings;

import org.json.JSONException;

import util.StringUtils;

import utils.NumberUtils;

public class MarketDataFragment extends BaseMarketDataFragment {

    private TextView m_iv;
    private TextView m_histVolat;
    private TextView m_low;
    private TextView m_high;
    private TextView m_low52;
    private TextView m_high52;
    private TextView m_marketCapValue;
    private TextView m_eps;
    private TextView m_pe;
    private TextView m_divYield;
    private TextView m_max;
    private Group m_dividendGroup;

    private HighLowTodayBand m_highLowToday;
    private HighLowTodayBand m_highLow52weeks;
    private HighLowTodayBand m_volume;
    private View m_dividendHistoryButton;
    private Group m_dividendHistoryGroup;


    /**
     * Both labels are resolved once, when the class loads, and are used as band titles.
     */
    private static final String TODAY = ResourceStrings.getString(R. string.TODAY);
    private static final String WEEKS_52 = ResourceStrings.getString(R.string.IMPACT_WEEKS_52);


    /**
     * These are the fields this section asks for, returned by mktDataFlags.
     */
    private static final FieldSet MARKET_DATA_SECTION_FLAGS = new FieldSet (
            FieldIds.HIGH,
            FieldIds.LOW,
            FieldIds.OPEN,
            FieldIds.LAST_PRICE,
            FieldIds.PRIOR_CLOSE,
            FieldIds.HIGH_52_WEEKS,
            FieldIds.LOW_52_WEEKS,
            FieldIds.VOLUME,
            FieldIds.AVG_VOLUME,
            FieldIds.EPS,
            FieldIds.IMPLIED_VOLATILITY,
            FieldIds.PE_RATIO,
            FieldIds.DIVIDEND_YIELD,
            FieldIds.DIVIDEND_AMOUNT,
            FieldIds.MARKET_CAP,
            FieldIds.HIST_VOLATILITY
    );

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data;
    }

    @Override
    public boolean isSectionHidden() {
        // Only funds hide this section.
        return secType() == SecType.FUND;
    }

    @Override
    public String loggerName() {
        return "MarketDataFragment";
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
        m_low52 = view.findViewById(R.id.low2);
        m_high52 = view.findViewById(R.id.high2);
        m_max = view.findViewById(R.id.max);
        m_marketCapValue = view.findViewById(R.id.marketCap_value);
        m_histVolat = view.findViewById(R.id.histVolat);
        m_eps = view.findViewById(R.id.eps);
        m_iv = view.findViewById(R.id.iv);
        m_pe = view.findViewById(R.id.pe);
        m_dividendGroup = view.findViewById(R.id.dividend_group);
        m_divYield = view.findViewById(R.id.div_yield);
        m_dividendHistoryGroup = view.findViewById(R.id.dividend_history_group);
        m_dividendHistoryButton = view.findViewById(R.id.dividend_history);
        // The button passes the exchange conid string and the contract details parcelable from
        // this fragment's arguments on to DividendsActivity. requireArguments throws when there
        // are no arguments. With no activity attached, the click does nothing.
        m_dividendHistoryButton.setOnClickListener(v -> {
            final String conidEx =
                    requireArguments().getString("cylerel.activity.conidExchange");
            final ContractDetailsData cd = requireArguments().getParcelable("cylerel.contractdetails.data");
            Intent intent = new Intent(view.getContext(), DividendsActivity.class)
                    .putExtra("cylerel.activity.conidExchange", conidEx)
                    .putExtra("cylerel.contractdetails.data", cd);
            final Activity activity = getActivity();
            if (activity != null) activity.startActivity(intent);
        });

        m_highLowToday = view.findViewById(R.id.highLow_today);
        m_highLow52weeks = view.findViewById(R.id.highLow_52weeks);
        m_volume = view.findViewById(R.id.volume);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {

        final String marketCap = record.marketCap();
        if (StringUtils.isNotEmpty(marketCap)) {
            m_marketCapValue.setText(marketCap);
        }

        final String vol = record.histVolatility();
        if (StringUtils.isNotEmpty(vol)) {
            m_histVolat.setText(vol);
        }


        // get today high/low values
        final String high = record.highPrice();
        // Double.MAX_VALUE marks a missing bound and is passed to setValues unchanged when the
        // high string is empty.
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
        // Open and last are parsed without an emptiness check; what they become when empty depends
        // on parsePrice.
        final double openToday = parsePrice(open);
        final double lastToday = parsePrice(mark);


        // This is always false here and is passed as the today band's boolean flag.
        final boolean invertedOpen = false;
        String openText = null;
        if (StringUtils.isNotEmpty(open)) {
            openText = ResourceStrings.format(R.string.IMPACT_OPEN_0, open);
        }
        String lastText = null;
        if (StringUtils.isNotEmpty(mark)) {
            lastText = ResourceStrings.format(R.string.IMPACT_LAST_0, mark);
        }

        // lastToday fills two slots and openToday two, each followed by its label, which is null
        // when the source string is empty.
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



        final String prevClose = record.priorClose();
        // In the 52-week band, prior close takes the slot that open takes in the today band.
        final double prevCloseValue = parsePrice(prevClose);


        // get 52 weeks high/low values
        final String high52 = record.high52Weeks();
        double maxValueWeeks52 = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(high52)) {
            m_high52.setText(high52);
            maxValueWeeks52 = parsePrice(high52);
        }


        final String low52 = record.low52Weeks();
        double minValueWeeks52 = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(low52)) {
            m_low52.setText(low52);
            minValueWeeks52 = parsePrice(low52);
        }

        // The 52-week band gets no labels, and Double.MAX_VALUE goes in the seventh slot where the
        // today band has open.
        m_highLow52weeks.setValues(
                minValueWeeks52,
                maxValueWeeks52,
                prevCloseValue,
                lastToday,
                lastToday,
                null,
                Double.MAX_VALUE,
                null,
                false,
                WEEKS_52
        );


        // Fill volume data

        final String volume2 = record.volume();
        // The volume band title stays empty when volume is missing.
        String volumeLabelText = "";
        Double vol2Value = null;

        if (StringUtils.isNotEmpty(volume2)) {
            volumeLabelText = ResourceStrings.format(R.string.IMPACT_VOLUME_0, volume2);
            vol2Value = NumberUtils.parseDouble(volume2);
        }

        final String avgVolume = record.avgVolume();

        Double averageVolumeValue = null;
        if (StringUtils.isNotEmpty(avgVolume)) {
            averageVolumeValue = NumberUtils.parseDouble(avgVolume);
            if (averageVolumeValue != null) {
                // Doubling sets the band's scale. For average 1,000,000 and volume 1,500,000, the
                // doubled 2,000,000 is larger, so it becomes the max and m_max shows it formatted.
                // For volume 3,000,000, the max is the volume and m_max shows the raw volume
                // string.
                averageVolumeValue *= 2;
            }
        }

        // If either value is missing or unparsable, m_max and the volume band keep their previous
        // state.
        if (vol2Value != null && averageVolumeValue != null) {

            double maxValue = vol2Value;

            if (vol2Value < averageVolumeValue) {
                maxValue = averageVolumeValue;
                final String maxText = NumberUtils.format(averageVolumeValue, null);
                m_max.setText(maxText);
            } else {
                m_max.setText(volume2);
            }

            // The band runs from 0.0 to maxValue with the day's volume as its value. Unused slots
            // get Double.MAX_VALUE or null, and the flag is true.
            m_volume.setValues(
                    0.0,
                    maxValue,
                    0.0,
                    vol2Value,
                    Double.MAX_VALUE,
                    null,
                    Double.MAX_VALUE,
                    null,
                    true,
                    volumeLabelText
            );

        }


        //Fill eps
        final String eps = record.eps();
        if (StringUtils.isNotEmpty(eps)) {
            m_eps.setText(eps);
        }


        //Fill IV
        final String iv = record.impliedVolatility();
        if (StringUtils.isNotEmpty(iv)) {
            m_iv.setText(iv);
        }



        //Fill PE
        final String pe = record.peRatio();
        if (StringUtils.isNotEmpty(pe)) {
            m_pe.setText(pe);
        }


        //Fill dividends
        final String divYield = record.dividendYield();
        final String dividendAmount = record.dividendAmount();
        // For example, amount "0.50" and yield "2.1%" display as "0.50 / 2.1%". Non-stocks, or
        // stocks missing either value, hide both dividend groups.
        if (SecType.isStock(secType()) && StringUtils.isNotEmpty(divYield) && StringUtils.isNotEmpty(dividendAmount)) {
            m_divYield.setText(dividendAmount + " / " + divYield);
            m_dividendGroup.setVisibility(View.VISIBLE);
            boolean canOpenWebView = ControlFlags.canOpenWebView();
            // The history button group is shown only when ControlFlags.canOpenWebView returns
            // true.
            BaseUIUtil.setVisibleOrGone(m_dividendHistoryGroup, canOpenWebView);
        } else {
            m_dividendHistoryGroup.setVisibility(View.GONE);
            m_dividendGroup.setVisibility(View.GONE);
        }
    }
}
