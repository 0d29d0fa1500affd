/*
 * A chart delegate for the post-trade screen whose time series key prefers the one-minute
 * interval. Both save hooks do nothing, so the key and the subscription are not stored.
 */
package cylerel.activity.orders;

import control.Record;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.chart.ChartConfigMapper;
import cylerel.shared.chart.ChartView;
import cylerel.shared.util.BaseUIUtil;

import history.TimeSeriesPan;

import java.util.List;

import utils.LogUtils;
import utils.OrderPredicate;
import utils.StringList;

import app.contract.ConidExchange;

import chart.ChartSettings;
import chart.ChartType;
import chartdata.TimeSeriesKey;

import util.StringUtils;

import cylerel.shared.persistent.PersistentConfig;

/**
 * Subscription needed for post trade experience.
 */
public class PostTradeExperienceChartSubscription extends ChartSubscription {
    /**
     * Accepts only the interval id "1m".
     */
    public static OrderPredicate intervalFilter = new OrderPredicate() {
        public boolean accept(String arg) {
            return StringUtils.equals("1m", arg);
        }

        @Override
        public boolean accept(Object arg) {
            // Any non-String argument fails this cast with a ClassCastException.
            return accept((String) arg);
        }
    };

    public PostTradeExperienceChartSubscription(final LifecycleDelegatingActivity parentSubscription) {
        super(parentSubscription, true, ChartView.Mode.postTradeExperience);
    }

    @Override
    public void saveTimeSeriesKey(String exchange) {
        /* NOOP */
    }

    @Override
    public void saveSubscription(TimeSeriesKey key) {
        /* NOOP */
    }

    /**
     * Get key used for identifying time series entities...
     */
    @Override
    public TimeSeriesKey buildTimeSeriesKey(Record rec, ConidExchange ce) {
        String opt = rec.getChartKey();
        ChartSettings s = rec.getChartSettings();
        // Orthogonal mode needs both the persisted config flag and support in the record's chart
        // settings.
        boolean orth = PersistentConfig.instance.isChartOrth() && s.isOrthSupported();
        String exchange = s.getExchange(opt);
        StringList ids = s.getIntervals(opt);
        List idList = BaseUIUtil.filter(ids, intervalFilter);
        // The interval is "1m" if offered. Otherwise it is the last listed interval, and "1m"
        // again when none are listed. For example, ["5m","1m","1h"] gives "1m", ["5m","1h"] gives
        // "1h" and an empty list gives "1m".
        String interval = !LogUtils.isEmpty(idList) ? (String)idList.get(0) :
                (!LogUtils.isEmpty(ids) ? ids.getString(ids.size() - 1) :
                        "1m");
        return new TimeSeriesKey(ce, exchange, interval, null , ChartType.DEFAULT,
                null, null, null, orth,
                ChartConfigMapper.map(opt),
                TimeSeriesPan.NONE);
    }

    @Override
    public String createHandlerName() {
        return "PostTradeExperienceChartSubscription";
    }
}
