package cylerel.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import control.OrderSide;
import control.PriceRules;
import control.Record;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.chart.ChartAdapter;
import cylerel.shared.chart.ChartDialog;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartPaintOutput;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.ChartTraderLinePriceType;
import cylerel.shared.chart.ChartView;
import cylerel.shared.chart.PriceSelectProvider;
import cylerel.shared.persistent.PersistentConfig;

import orders.OrderRulesResponse;
import orders.OrderTypeWithFlags;

/**
 * The order ticket's chart trader (R.id.chart_price_select_fragment of the ticket's screen): the
 * contract's chart in price-select mode with the ticket's order prices drawn on it as lines. A tap
 * on the chart picks the price at that height for the line nearest to it (the limit price when the
 * ticket has none yet), and hands it to the ticket (PriceSelectProvider.setPrice). The subscription
 * is the ticket's (OrderEditFragment.syncChartPriceSelectSubscription), made for the ticket's record.
 */
public class ChartPriceSelectFragment extends BaseFragment<ChartPriceSelectSubscription> implements ChartSubscription.ChartPaintProvider {
    private static final int CHART_SETTINGS_DIALOG = 40;

    private ViewGroup m_chartHolder;
    private ChartAdapter m_chartAdapter;
    private ChartDialog m_chartDialog;
    private PriceSelectProvider m_priceSelectProvider;
    private OrderEntryDataHolder m_holder;
    private boolean m_snapshotMode;

    /** The ticket whose prices the chart shows and sets. */
    public void priceSelectProvider(PriceSelectProvider provider) {
        m_priceSelectProvider = provider;
    }

    /** The chart is made for the ticket's record; none before the ticket is known. */
    @Override
    public ChartPriceSelectSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        Record record = m_priceSelectProvider instanceof BaseOrderEditFragment ? ((BaseOrderEditFragment) m_priceSelectProvider).record() : null;
        if (record == null) {
            return null;
        }
        int conid = record.conid() > 0 ? record.conid() : -1;
        return new ChartPriceSelectSubscription(record, new ChartPriceSelectSubscription.ContractIdArgs(key, conid));
    }

    @Override
    public void setSubscription(ChartPriceSelectSubscription subscription) {
        super.setSubscription(subscription);
        ensureChart();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_chartHolder = new FrameLayout(inflater.getContext());
        return m_chartHolder;
    }

    @Override
    public void onResume() {
        // the chart must be there before the subscription binds this fragment as its painter
        ensureChart();
        super.onResume();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ChartSubscription cs = chartSubscription();
        if (cs != null && m_chartHolder != null) {
            m_chartHolder.post(() -> {
                cs.subscribeToChart();
                updateChartSize();
            });
        }
    }

    @Override
    public void onDestroyGuarded() {
        hideChartSettingsDialog();
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    /** Makes the chart once the view and the subscription exist. */
    private void ensureChart() {
        ChartPriceSelectSubscription subscription = m_subscription;
        Activity activity = getActivity();
        if (m_chartAdapter != null || m_chartHolder == null || subscription == null || activity == null) {
            return;
        }
        ChartSubscription cs = subscription.getChartSubscription();
        Record record = (Record) cs.getParams();
        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, cs, ChartView.Mode.priceSelect, record);
        m_chartHolder.addView(m_chartAdapter.getRootView());
        m_chartAdapter.getChart().setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && v.getHeight() > 0) {
                return selectPrice(event.getY() / v.getHeight());
            }
            return event.getAction() == MotionEvent.ACTION_DOWN && isPriceSelectEnabled();
        });
    }

    private ChartSubscription chartSubscription() {
        ChartPriceSelectSubscription subscription = m_subscription;
        return subscription != null ? subscription.getChartSubscription() : null;
    }

    private boolean isPriceSelectEnabled() {
        ChartPriceSelectSubscription subscription = m_subscription;
        return subscription != null && subscription.getPriceSelectEnabled() && m_priceSelectProvider != null;
    }

    /** The price at that height of the chart goes to the ticket's line nearest to it. */
    private boolean selectPrice(float heightFraction) {
        if (!isPriceSelectEnabled() || m_chartAdapter == null) {
            return false;
        }
        ChartPaintData paintData = m_chartAdapter.getChart().getChartPaintData();
        ChartPaintOutput output = paintData != null ? paintData.getOutput() : null;
        Double price = output != null ? output.priceAt(heightFraction) : null;
        if (price == null) {
            return false;
        }
        ChartSubscription cs = chartSubscription();
        PriceRules rules = cs != null ? cs.getPriceRule() : null;
        if (rules != null) {
            Double rounded = rules.roundPrice(price);
            if (rounded != null) {
                price = rounded;
            }
        }
        m_priceSelectProvider.setPrice(nearestLine(price), price);
        return true;
    }

    private ChartTraderLinePriceType nearestLine(double price) {
        ChartTraderLinePriceType nearest = ChartTraderLinePriceType.limit;
        double distance = Double.MAX_VALUE;
        for (ChartTraderLinePriceType type : ChartTraderLinePriceType.values()) {
            Object current = m_priceSelectProvider.getCurrentPrice(type);
            if (current instanceof Number && Math.abs(((Number) current).doubleValue() - price) < distance) {
                distance = Math.abs(((Number) current).doubleValue() - price);
                nearest = type;
            }
        }
        return nearest;
    }

    /**
     * The ticket changed: price selection follows whether the chart can trade the order type (and
     * the price chart is on), and the chart shows the ticket's prices as lines on the order's side.
     */
    public void onOeChange(OrderEntryDataHolder holder, Long orderId, OrderRulesResponse rules) {
        m_holder = holder;
        ChartPriceSelectSubscription subscription = m_subscription;
        ChartSubscription cs = chartSubscription();
        if (subscription == null || cs == null) {
            return;
        }
        subscription.setPriceSelectEnabled(holder != null && isChartTraderSupported(holder) && PersistentConfig.instance.isPriceChartInOe());
        ChartModel model = cs.getChartView();
        model.applyOrderRules(rules);
        List<ChartTraderLine> lines = new ArrayList<>();
        if (holder != null && m_priceSelectProvider != null) {
            OrderSide side = OrderSide.fromCode(holder.side());
            for (ChartTraderLinePriceType type : ChartTraderLinePriceType.values()) {
                Object current = m_priceSelectProvider.getCurrentPrice(type);
                if (current instanceof Number) {
                    lines.add(new ChartTraderLine(((Number) current).doubleValue(), side, null));
                }
            }
        }
        model.setTraderLines(lines);
        cs.refreshChart();
    }

    /** The chart trades orders of a type drawn as a price line, for a contract whose chart takes orders. */
    public boolean isChartTraderSupported(OrderEntryDataHolder holder) {
        ChartSubscription cs = chartSubscription();
        Object record = cs != null ? cs.getParams() : null;
        OrderTypeWithFlags type = holder.getOrderTypeState();
        return type != null && ChartModel.isChartOrderType(type.getOrderTypeToken())
                && (!(record instanceof Record) || ChartModel.supportsChartTrader((Record) record));
    }

    /** The chart is sized to its holder (square when the holder is taller than wide). */
    public void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            int width = m_chartHolder.getWidth();
            int height = m_chartHolder.getHeight();
            m_chartAdapter.onSizeChanged(width, height > 0 ? height : width);
        }
    }

    public void updateFromRecord(Record record) {
        if (m_chartAdapter != null) {
            m_chartAdapter.onRecordChanged(record);
        }
    }

    /** The ticket's data became snapshot-only: the chart reloads on each snapshot asked for. */
    public void switchToSnapshotMode() {
        m_snapshotMode = true;
        updateSnapshotButton();
    }

    /** Shows the chart anew with the latest data (in snapshot mode the newest snapshot). */
    public void updateSnapshotButton() {
        ChartSubscription cs = chartSubscription();
        if (cs != null && m_snapshotMode) {
            cs.refreshChart();
        }
    }

    /** A snapshot was asked for: the chart's data is requested again. */
    public void refreshChart() {
        ChartSubscription cs = chartSubscription();
        if (cs != null) {
            cs.reloadChart();
        }
    }

    /** The sliding panel fades the chart in as it opens (alpha 1 = closed). */
    public void applyAlpha(float alpha) {
        if (m_chartHolder != null) {
            m_chartHolder.setAlpha(1f - alpha);
        }
    }

    public void deleteAlpha() {
        if (m_chartHolder != null) {
            m_chartHolder.setAlpha(1f);
        }
    }

    public void hideChartSettingsDialog() {
        if (m_chartDialog != null) {
            m_chartDialog.dismiss();
            m_chartDialog = null;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        ChartSubscription cs = chartSubscription();
        if (id == CHART_SETTINGS_DIALOG && cs != null) {
            ChartDialog dialog = new ChartDialog(activity, cs);
            dialog.setOnDismissListener(d -> {
                m_chartDialog = null;
                activity.removeDialog(CHART_SETTINGS_DIALOG);
            });
            m_chartDialog = dialog;
            return dialog;
        }
        return null;
    }

    @Override
    public ChartRenderer getChartPaintCallback() {
        return m_chartAdapter;
    }
}
