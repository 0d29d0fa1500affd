/*
 * Shows performance details for an option or combo contract: a profit chart with its label and
 * notes, profit probability text, max loss, break-even points and max return. The nested
 * PerfDetailSubscription holds the record and size and sends two requests to Control, one for
 * basic data and one for the chart. It caches their results with timestamps and pushes them onto
 * the fragment's views through applyToFragment on the UI thread. The fragment must read its record
 * and size from arguments or saved state before it creates the subscription. onSizeChanged changes
 * the size and resubscribes, and in onSubscribe a size that differs from the one stored in a
 * cached request forces that request to be sent again.
 */
package cylerel.impact.options.details;

import fields.FieldIds;
import fields.FieldSet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import control.Control;
import control.ContractInfo;
import control.Record;
import control.RecordListener;

import app.contract.SecType;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.chart.profit.PerformanceChartView;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;
import cylerel.shared.util.TwsUiUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

import performance.BasicDataCallback;
import performance.ChartCallback;
import performance.ChartPoint;
import combo.ComboLegs;
import performance.PerformanceData;

import chartdata.ChartDataSet;

import fields.AccountFields;

public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.PerfDetailSubscription> {
    /**
     * Used both to split the incoming break-even string and to rejoin the formatted parts, so the
     * output keeps the same ", " layout as the input.
     */
    private static final String BREAK_EVEN_SEPARATOR = ", ";
    private PerformanceChartView m_performanceDetailsChart;
    private TextView m_profitProbabilityDescriptionTV;
    private TextView m_profitProbabilityDescriptionTV2;
    private TextView m_profitProbabilityDescriptionTV3;
    private TextView m_profitProbabilityTitleTV;
    private TextView m_maxLossValueTV;
    private TextView m_breakEvenValueTV;
    private TextView m_maxReturnValueTV;
    /**
     * Filled lazily by getRecord or restored in onCreateGuarded; the null checks elsewhere allow
     * for there being no record.
     */
    private Record m_record;
    /**
     * Boxed so that null means the size has not been read yet; getSize fills it from the arguments
     * on first use.
     */
    private Integer m_size;
    private ImageView m_performanceInfoIcon;

    /**
     * Accepts only OPTIONS and BAG sec types; every other value, null included, gives false.
     */
    public static boolean allowForSecType(SecType st) {
        return (st == SecType.OPTIONS) || (st == SecType.BAG);
    }

    @Override
    public PerfDetailSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // getRecord and getSize read the arguments when the fields are still unset, so the
        // subscription gets the same record and size that the key was built from.
        return new PerfDetailSubscription(subscriptionKey, getRecord(), getSize());
    }

    private String formattedBreakEvenValue(String breakEven, String currency) {
        // Null or empty input returns null, which leaves the break-even text view empty.
        if (StringUtils.isEmpty(breakEven)) {
            return null;
        }
        // For example, "95.5, 104.5" splits into two parts, each is formatted with the currency,
        // and the results are joined with ", " again. A string that uses any other separator stays
        // as one part.
        final String[] breakEvens = breakEven.split(BREAK_EVEN_SEPARATOR);
        StringBuilder result = new StringBuilder();
        for (String breakEvenPart : breakEvens) {
            // The separator goes only between parts, never before the first one.
            if (result.length() != 0) {
                result.append(BREAK_EVEN_SEPARATOR);
            }
            result.append(TwsUiUtils.formatAmountWithCurrency(breakEvenPart, currency));
        }

        return result.toString();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String baseKey, BaseSubscription.SubscriptionKey sideInfo, int hashCode) {
        final ContractInfo record = getRecord();
        // The key carries the contract code and the size, so a different contract or size yields a
        // different key. For example, base "K", code "C" and size 2 give "K_C_2"; with no record
        // the middle part is empty, giving "K__2".
        return super.createSubscriptionKeyImpl(baseKey + "_" + (record == null ? "" : record.conidExchange()) + "_" + getSize(),
                sideInfo, hashCode);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // After recreation, the saved code and size take precedence over the fragment arguments.
        if (savedInstanceState != null) {
            m_record = Control.getInstance().buildRecordByCode(savedInstanceState.getString("cylerel.activity.conidExchange"));
            // If no record was saved, neither key is in the bundle: the code read above is null
            // and getInt returns 0.
            m_size = savedInstanceState.getInt("impact.option.chain.perf.details.size");
        } else { //initialize them once!
            getRecord(); // initialize record
            getSize(); // and size
        }
        // The record and size must already be set here, because createSubscription and
        // createSubscriptionKeyImpl both read them.
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_option_perf_details_fragment, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
        // setChartData and updatePerformanceDetailsBasicData write to these views directly, so
        // they must be looked up before the subscription pushes any data.
        m_performanceDetailsChart = v.findViewById(R.id.performance_chart);
        m_profitProbabilityDescriptionTV = v.findViewById(R.id.profit_prob_description);
        m_profitProbabilityDescriptionTV2 = v.findViewById(R.id.profit_prob_description2);
        m_profitProbabilityDescriptionTV3 = v.findViewById(R.id.profit_prob_description3);
        m_profitProbabilityTitleTV = v.findViewById(R.id.profit_prob_title);
        m_performanceInfoIcon = v.findViewById(R.id.performance_chart_info_sign);
        m_maxLossValueTV = v.findViewById(R.id.max_loss_value);
        m_breakEvenValueTV = v.findViewById(R.id.break_even_value);
        m_maxReturnValueTV = v.findViewById(R.id.max_return_value);
        TrackingUtil.bindInfo(m_performanceInfoIcon, "options_profit_probability");
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Both values are saved only when a record exists, matching the pair that onCreateGuarded
        // reads back.
        if (getRecord() != null) {
            outState.putString("cylerel.activity.conidExchange", getRecord().conidExch());
            outState.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    public void onSizeChanged(int nextSize) {
        final PerfDetailSubscription subscription = getSubscription();
        // Returns when there is no subscription yet or the size has not changed, so no requests
        // are resent for the same size.
        if (subscription == null || PerfDetailSubscription.getSize(subscription) == nextSize) {
            return;
        }
        // Only the subscription's size changes; m_size in the fragment keeps its old value, and
        // that old value is what onSaveInstanceGuarded stores.
        PerfDetailSubscription.setSize(subscription, nextSize);
        subscription.resubscribe();
    }

    /**
     * Builds the record once from the conid-exchange code in the arguments; requireArguments
     * throws if the fragment was given no arguments.
     */
    private Record getRecord() {
        if (m_record == null) {
            final String exchangeDotCon = requireArguments().getString("cylerel.activity.conidExchange");
            m_record = Control.getInstance().buildRecordByCode(exchangeDotCon);
        }
        return m_record;
    }

    private int getSize() {
        if (m_size == null) {
            // getInt returns 0 when the key is missing from the arguments.
            m_size = requireArguments().getInt("impact.option.chain.perf.details.size");
        }
        return LogUtils.intOrDefault(m_size, 0);
    }

    /**
     * Decides what the chart shows. A non-empty label always wins and is shown alone, such as
     * LOADING or a failure reason. Otherwise, if data exists, an empty list shows NO_DATA and a
     * non-empty list is plotted, and the symbol description is displayed. A null list with no
     * label changes nothing.
     */
    private void setChartData(String chartLabel, List<ChartPoint> chartData, String impactChartNote) {
        if (StringUtils.isNotEmpty(chartLabel)) {
            m_performanceDetailsChart.setLabel(chartLabel);
        } else if (chartData != null){
            if (chartData.isEmpty()) {
                m_performanceDetailsChart.setLabel(ResourceStrings.getString(R.string.NO_DATA));
            } else {
                final ChartDataSet dataSet = new ChartDataSet(chartData);
                m_performanceDetailsChart.setChartData(dataSet);
            }
            m_profitProbabilityDescriptionTV2.setText(ResourceStrings.formatString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.symbol()));
            m_profitProbabilityDescriptionTV2.setVisibility(View.VISIBLE);
            // The third description appears only for combo contracts whose chart arrived with a
            // non-empty note; the view shows a fixed string, not the note itself.
            if (m_record.contractDetails().isCombo() && StringUtils.isNotEmpty(impactChartNote)) {
                m_profitProbabilityDescriptionTV3.setText(ResourceStrings.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                m_profitProbabilityDescriptionTV3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each part is shown only when its value is present. The description view, and the title
     * together with its info icon, are hidden when their strings are empty.
     */
    private void updatePerformanceDetailsBasicData(PerformanceData result) {
        final String probabilityValueString = result.probabilityDescription();
        final boolean basicDataLoaded = StringUtils.isNotEmpty(probabilityValueString);
        BaseUIUtil.showView(m_profitProbabilityDescriptionTV, basicDataLoaded);
        if (basicDataLoaded) {
            m_profitProbabilityDescriptionTV.setText(probabilityValueString);
        }

        final String probaility = result.probability();
        final boolean probabilityLoaded = StringUtils.isNotEmpty(probaility);
        BaseUIUtil.showViews(probabilityLoaded, m_profitProbabilityTitleTV, m_performanceInfoIcon);

        if (probabilityLoaded) {
            m_profitProbabilityTitleTV.setText(ResourceStrings.formatString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, probaility));
        }

        final String currency = getRecord().currency();

        // Max Loss
        String maxLoss = result.maxLoss();
        // Only values that parse as a double get currency formatting; the parsed number itself is
        // discarded. For example, "250" is formatted with the record's currency, while a word such
        // as "Unlimited" is shown as received.
        if (StringUtils.isNotEmpty(maxLoss)) {
            try {
                Double.parseDouble(maxLoss);
                maxLoss = TwsUiUtils.formatAmountWithCurrency(maxLoss, currency);
            } catch (NumberFormatException nfe) {
                // Do Nothing
            }
        }
        m_maxLossValueTV.setText(maxLoss);

        // Break Even
        m_breakEvenValueTV.setText(formattedBreakEvenValue(result.breakEven(), currency));

        // Max Return
        String maxReturn = result.maxReturn();
        // Follows the same rule as max loss: numeric strings are formatted with the currency, and
        // anything else passes through unchanged.
        if (StringUtils.isNotEmpty(maxReturn)) {
            try {
                Double.parseDouble(maxReturn);
                maxReturn = TwsUiUtils.formatAmountWithCurrency(maxReturn, currency);
            } catch (NumberFormatException nfe) {
                // Do Nothing
            }
        }
        m_maxReturnValueTV.setText(maxReturn);
    }

    /**
     * Sets the fields directly without updating an existing subscription, so these values reach
     * the requests only through a subscription created afterwards.
     */
    public void setData(Record record, int size) {
        m_record = record;
        m_size = size;
    }

    /**
     * Holds the record and size, the ids and request objects of the two queries, the times of
     * their last successful responses, and the cached results that are pushed to the fragment.
     */
    public static class PerfDetailSubscription extends StatefulSubscriptionActivity {
        public final Record record;
        public int size;
        public String basicDataRequestId;
        public String chartDataRequestId;
        /**
         * Millisecond times of the last successful responses. They start at 0, which makes the
         * first onSubscribe send both requests.
         */
        public long chartDataTime;
        public long basicDataTime;

        /**
         * Raw list from the chart callback; set to null while a new chart request is pending.
         */
        public List chartData;

        /**
         * Text shown instead of the chart: LOADING while a request is out, the failure reason
         * after an error, and null after a success.
         */
        public String chartLabel;
        public PerformanceData basicData;
        public String chartNote;
        /**
         * These request objects are kept so that onSubscribe can read back their Period value and
         * compare it with size.
         */
        public ComboLegs basicDataRequest;
        public ComboLegs chartDataRequest;


        public PerfDetailSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                      Record record, int size) {
            super(subscriptionKey);
            this.record = record;
            this.size = size;
        }

        /**
         * Asks only for the refresh field; each change reruns updateFromRecord on the UI thread.
         */
        public final RecordListener recordListener = new RecordListener() {
            @Override
            public void onRecordChanged(Record r) {
                BaseTwsPlatform.runOnUiThread(PerfDetailSubscription.this::updateFromRecord);
            }

            @Override
            public FieldSet getFieldSet() {
                return new FieldSet(FieldIds.REFRESH_FIELD);
            }
        };

        @Override
        public void onSubscribe() {
            // Without a record, no listener is added and nothing is requested.
            if (record == null) {
                LogUtils.logError("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }
            // A record update is sent only when addListener returns true.
            if (this.record.addListener(this.recordListener, true)) {
                Control.getInstance().sendRecordUpdate(record);
            }

            final String conid = this.record.conidExch();
            final long now = System.currentTimeMillis();

            // basic data request
            {
                // Basic data is fetched again when the last success is more than five minutes old.
                // For example, 301000 ms since basicDataTime exceeds 300000, and a time of 0
                // always qualifies.
                boolean basicDataNeedToUpdate = now - this.basicDataTime > TimeUnit.MINUTES.toMillis(5);
                // a request made for another size has to be replaced
                basicDataNeedToUpdate = basicDataNeedToUpdate
                        || !StringUtils.areEqual(size, AccountFields.Period.getValue(this.basicDataRequest));

                if (basicDataNeedToUpdate) {
                    // Any earlier request id is passed to sendSymbol before the new request
                    // replaces it. On the first call the id is null, so this step is skipped.
                    if (StringUtils.isNotEmpty(this.basicDataRequestId)) {
                        Control.getInstance().sendSymbol(this.basicDataRequestId);
                    }
                    this.basicDataRequest = ComboLegs.createBasicDataRequest(conid, size);
                    this.basicDataRequestId = Control.getInstance()
                            .requestAccountLink(this.basicDataRequest, new BasicDataCallback() {
                                @Override
                                public void onFail(String s) {
                                    LogUtils.logError("Option chain performance details basic data " +
                                            "request failed, reason=" + s);
                                }

                                @Override
                                public void onSuccess(PerformanceData result) {
                                    // On success, the time is stamped, the result cached and the
                                    // fragment refreshed. A failure only logs and leaves the
                                    // earlier data and time unchanged, so a stale time makes the
                                    // next onSubscribe send the request again.
                                    PerfDetailSubscription.this.basicDataTime = System.currentTimeMillis();
                                    PerfDetailSubscription.this.basicData = result;
                                    PerfDetailSubscription.this.requestRefresh(PerfDetailSubscription.this);
                                }
                            });
                }
            }
            // chart data request
            {
                // The chart follows the same five-minute and size rules as the basic data, using
                // the chart fields.
                boolean chartNeedToUpdate = now - chartDataTime > TimeUnit.MINUTES.toMillis(5);
                // a request made for another size has to be replaced
                chartNeedToUpdate = chartNeedToUpdate
                        || !StringUtils.areEqual(size, AccountFields.Period.getValue(chartDataRequest));

                if (chartNeedToUpdate) {
                    if (StringUtils.isNotEmpty(this.chartDataRequestId)) {
                        Control.getInstance().sendSymbol(this.chartDataRequestId);
                    }
                    this.chartDataRequest = ComboLegs.createChartRequest(conid, size);
                    this.chartDataRequestId = Control.getInstance()
                            .sendXRequestWithCallback(this.chartDataRequest, new ChartCallback() {
                                @Override
                                public void onFail(String reason) {
                                    LogUtils.logError("performanceChartRequest error: " + reason);
                                    // The failure reason becomes the chart label, so setChartData
                                    // shows it in place of data; chartDataTime is left unchanged.
                                    PerfDetailSubscription.this.chartLabel = reason;
                                    requestRefresh(PerfDetailSubscription.this);
                                }

                                @Override
                                public void onSuccess(List result, String impactChartNote) {
                                    PerfDetailSubscription.this.chartDataTime = System.currentTimeMillis();
                                    // Clearing the label lets setChartData move on to the data
                                    // branch.
                                    PerfDetailSubscription.this.chartLabel = null;
                                    PerfDetailSubscription.this.chartData = result;
                                    PerfDetailSubscription.this.chartNote = impactChartNote;
                                    PerfDetailSubscription.this.requestRefresh(PerfDetailSubscription.this);
                                }
                            });

                    // Right after sending, the old chart is dropped and LOADING shown until a
                    // callback replaces them.
                    this.chartData = null;
                    this.chartLabel = ResourceStrings.getString(R.string.LOADING);
                }
            }
            // Pushes the current state, whether cached or LOADING, to a bound fragment even when
            // no request was sent.
            refreshFragment();
        }

        @Override
        public void onUnsubscribe() {
            // Mirrors onSubscribe: the listener is removed only when there was a record to attach
            // it to.
            if (this.record != null) {
                this.record.removeListener(this.recordListener, true);
            }
        }

        /**
         * Static helpers that read or write single fields of a given subscription. The setters do
         * not refresh the fragment, so requestRefresh is needed to show their changes.
         */
        public static void setChartError(PerfDetailSubscription subscription, String errorString) {
            subscription.chartLabel = errorString;
        }

        public static void setBasicData(PerfDetailSubscription subscription, PerformanceData result) {
            subscription.basicData = result;
        }

        public static void setBasicDataTime(PerfDetailSubscription subscription, long l) {
            subscription.basicDataTime = l;
        }

        public static int getSize(PerfDetailSubscription subscription) {
            return subscription.size;
        }

        public static void setSize(PerfDetailSubscription subscription, int nextSize) {
            subscription.size = nextSize;
        }

        public static void setChartData(PerfDetailSubscription subscription, List chartData) {
            subscription.chartData = chartData;
        }

        public static void setChartDataTime(PerfDetailSubscription subscription, long l) {
            subscription.chartDataTime = l;
        }

        public static PerformanceData getBasicData(PerfDetailSubscription subscription) {
            return subscription.basicData;
        }

        public static void setChartNote(PerfDetailSubscription subscription, String impactChartNote) {
            subscription.chartNote = impactChartNote;
        }

        /**
         * Redraws from the cached state if a fragment is bound; otherwise nothing happens.
         */
        public static void requestRefresh(PerfDetailSubscription subscription) {
            subscription.refreshFragment();
        }


        @Override
        public void onFragmentBound(ActivityFeatures f) {
            // A newly bound fragment gets the cached state right away instead of waiting for a new
            // response.
            super.onFragmentBound(f);
            postToFragment(f);
        }

        public final void refreshFragment() {
            final ActivityFeatures f = fragment();
            if (f != null) {
                postToFragment(f);
            }
        }

        private void postToFragment(final ActivityFeatures f) {
            // The bound fragment is cast to ImpactOptPerfDetailFragment, and the update is posted
            // to the UI thread because it writes to views.
            final ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment)f;
            BaseTwsPlatform.runOnUiThread(() -> applyToFragment(fragment));
        }

        public final void applyToFragment(ImpactOptPerfDetailFragment f) {
            // Chart state is always applied, while basic data is applied only once it has loaded,
            // so the text views keep their earlier contents until the first response arrives.
            ImpactOptPerfDetailFragment.setChartData(f, chartLabel, chartData, chartNote);
            if (basicData != null) {
                ImpactOptPerfDetailFragment.updateBasicData(f, basicData);
            }
        }

        /**
         * Runs on record refreshes and re-renders the cached basic data, reading the currency
         * again from the fragment's record.
         */
        private void updateFromRecord() {
            final ImpactOptPerfDetailFragment f = (ImpactOptPerfDetailFragment)fragment();
            if (f != null && getBasicData(this) != null) {
                ImpactOptPerfDetailFragment.updateBasicData(f, getBasicData(this));
            }
        }
    }

    /**
     * Forwards to the private updatePerformanceDetailsBasicData; the subscription calls it from
     * applyToFragment and updateFromRecord.
     */
    public static void updateBasicData(ImpactOptPerfDetailFragment fragment, PerformanceData basicData) {
        fragment.updatePerformanceDetailsBasicData(basicData);
    }

    /**
     * Forwards to the private instance setChartData; applyToFragment calls it with the
     * subscription's cached label, data and note.
     */
    public static void setChartData(ImpactOptPerfDetailFragment fragment, String chartLabel, List chartData, String chartNote) {
        fragment.setChartData(chartLabel, chartData, chartNote);
    }
}
