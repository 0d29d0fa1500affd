/*
 * Hosts the contract's chart inside a contract-details section and sizes it to the screen space
 * left around it. onCreateViewGuarded builds a ChartAdapter in the chart holder. Its callbacks
 * resize the chart, open order editing from a touched order line and open the full-screen chart on
 * click. onPauseGuarded saves the chart state into the chart subscription's view-state bundle, and
 * onResumeGuarded restores it and subscribes. m_chartAdapter is the shared state: it becomes null
 * after destroy or when a record restricts the chart, and every user checks for null first.
 */
package cylerel.activity.contractdetails4.section.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import contractdetails.ContractDetailsChartSubscription;

import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails.ContractDetailsView;
import cylerel.activity.contractdetails4.ContractDetails4BaseFragment;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.app.R;
import cylerel.chart.FullScreenChartActivity;
import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartAdapter;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartPaintData;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartDialog;
import cylerel.shared.chart.ChartLogic;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.ChartView;
import app.broker.OrderCancelConfirmation;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.DarkThemeChecker;

import orders.OrderRecord2;

import control.OrderSide;
import control.Record;
import control.FieldIdSnapshot;

import org.json.JSONException;

import chartdata.TimeSeriesKey;

public class ContractDetails4ChartSectionFragment extends ContractDetails4BaseFragment<ContractDetailsChartSubscription> implements ChartSubscription.ChartPaintProvider, ContractDetailsView {
    private ViewGroup m_chartHolder;
    /**
     * Becomes null when a record restricts the chart or the fragment is destroyed. From then on,
     * record updates, resizing and the settings dialog are all skipped.
     */
    private ChartAdapter m_chartAdapter;
    /**
     * Set only while the settings dialog is open, so a configuration change can refresh it. The
     * dialog's dismiss listener clears it.
     */
    private ChartDialog m_chartSettingsDialog;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contract_details_4_chart_section, container, false);

        m_chartHolder = rootView.findViewById(R.id.chart_holder);

        FragmentActivity activity = getActivity();
        // The adapter needs the activity, so creating the view without one fails at once.
        if (activity == null) {
            throw new IllegalStateException("Can't init chart. Activity is null");
        }

        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, getChartSubscription(), ChartView.Mode.contractDetails4, fragmentLogic().getContractDetailsData().getRecord()) {
            @Override
            public void onResume() {
                // Resizes whenever the adapter resumes, but only if the fragment is live.
                ContractDetails4ChartSectionFragment.this.updateChartSizeIfLive();
            }

            public final void refreshSize() {
                ContractDetails4ChartSectionFragment.this.updateChartSizeIfLive();
            }

            @Override
            public void onChartTouch(ChartTraderLine trader, MotionEvent event) {
                // Captures the chart before showing the confirmation, which receives the touched
                // trader line and the event.
                final ChartView chart = getChart();
                OrderCancelConfirmation.show(new OrderCancelConfirmation.Callback() {
                    @Override
                    public void onLineOrder(Double requestPrice, OrderRecord2 record, Long orderId, OrderSide side) {
                        // The order id is only logged. The edit screen opens with the record and
                        // the requested price.
                        ContractDetails4ChartSectionFragment.this.openOrderEditActivity(requestPrice, record, orderId);
                    }

                    @Override
                    public Context context() {
                        return ContractDetails4ChartSectionFragment.this.getContext();
                    }
                }, trader, event, chart);
            }

            @Override
            public void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData) {
                super.onBitmapReady(key, paintData);
                // Resizes only after a loaded bitmap. Posting to the holder's queue runs the
                // resize after the current UI work instead of inside the paint callback.
                if (paintData.isLoaded()) {
                    m_chartHolder.post(() -> refreshSize());
                }
            }
        };

        m_chartHolder.addView(m_chartAdapter.getRootView());
        // A click on the chart opens the full-screen chart.
        m_chartAdapter.setChartClickListener(v -> showFullScreenChart());

        return rootView;
    }

    private void openOrderEditActivity(Double price, OrderRecord2 record, Long orderId) {
        if (ChartModel.isDebug()) {
            logger().debug(".openOrderEditActivity: lineOrderId=" + orderId + "; price=" + price);
        }
        openOrderEditActivity(record, price);
    }

    @Override
    public void updateFromRecordUi(Record rec, FieldIdSnapshot fieldsSnapshot) {
        if (m_chartAdapter != null) {
            // A null flag counts as not restricted. Once it is true, the adapter is destroyed and
            // stays null until the view is created again.
            Boolean restrictChart = rec.restrictChart();
            if (restrictChart != null && restrictChart) {
                logger().warning("got delayed restrictChart flag - hiding chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        // Checked again because the block above may just have cleared the adapter.
        if (m_chartAdapter != null) {
            m_chartAdapter.onRecordChanged(rec);
        }
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            ActivityState states = states();
            m_chartAdapter.destroy();
            if (!states.isStopped()) {
                ChartAdapter.applyUpgradeFlag(true);
            }
            m_chartAdapter = null;
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_chartAdapter != null) {
            // Writes into the subscription's view-state bundle, which onResumeGuarded reads back.
            // The chart position therefore survives a pause for as long as the subscription does.
            Bundle state = getChartSubscription().getViewState();
            m_chartAdapter.saveChartState(state);
        }
    }

    /**
     * For the chart settings dialog this returns true even when the dialog is not a
     * ChartSettingsDialog, so super never handles that id.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == ChartLogic.CHART_SETTINGS_DIALOG) {
            if (dialog instanceof ChartDialog) {
                ((ChartDialog) dialog).refresh();
            }
            return true;
        } else {
            return super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        final ChartSubscription cs = getChartSubscription();
        // The subscription call still runs when the adapter was cleared, but then the state is not
        // restored.
        if (cs != null) {
            if (m_chartAdapter != null) {
                ChartModel model = cs.getChartView();
                // Resets the model and turns auto-scroll off before the saved state is applied to
                // it.
                model.reset();
                model.setAutoScroll(false);
                {
                    Bundle state = cs.getViewState();
                    m_chartAdapter.restoreChartState(state);
                }
                // Shows progress until chart data arrives.
                m_chartAdapter.updateProgressVisibility(true);
            }

            // Subscribing and resizing are posted so they run after the current pass on the
            // holder's message queue.
            m_chartHolder.post(() -> {
                cs.subscribeToChart();
                updateChartSizeIfLive();
            });
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        //to refresh chart after layout
        ViewTreeObserver vto = m_chartHolder.getViewTreeObserver();
        // A one-shot listener: after the first layout it requests another layout and resizes again
        // one second later.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = m_chartHolder.getViewTreeObserver();
                //remove listener since we need only first/one event
                obs.removeOnGlobalLayoutListener(this);
                // Nothing to size if the chart was removed before the first layout.
                if (m_chartAdapter == null) {
                    return;
                }
                View chartHolder = m_chartHolder;
                chartHolder.requestLayout();
                chartHolder.postDelayed(() -> updateChartSizeIfLive(), 1000);
            }
        });
    }

    private void updateChartSizeIfLive() {
        // Resizes only when the fragment is resumed, added, not destroyed and attached to an
        // activity. Otherwise it only logs each condition.
        if (isResumed() && isAdded() && !states().isDestroyed() && getActivity() != null) {
            updateChartSize();
        } else {
            logger().warning(".updateChartSizeIfLive skipped: isResumed=" + isResumed() + "; isAdded=" + isAdded() + "; isDestroyed=" + states().isDestroyed() + "; activity=" + getActivity());
        }
    }

    private void updateChartSize() {
        if (m_chartAdapter != null) {
            ViewGroup chart = m_chartHolder;
            int width = chart.getWidth();
            logger().debug(".updateChartSize width=" + width);
            // Starts as a square. This height is kept when the coordinator, app bar, bottom sheet
            // header, price panel or market-data holder is missing.
            int height = width;
            View coordinator = BaseUIUtil.findParentById(chart, R.id.coordinator);
            if (coordinator != null) {
                int coordinatorMeasuredHeight = coordinator.getMeasuredHeight();
                View appBarLayout = coordinator.findViewById(R.id.appBarLayout);
                if (appBarLayout != null) {
                    int appBarMeasuredHeight = appBarLayout.getMeasuredHeight();
                    int appBarHeight = appBarLayout.getHeight();
                    View bottomSheetHeaderContainer = coordinator.findViewById(R.id.bottom_sheet_header_container);
                    if (bottomSheetHeaderContainer != null) {
                        int bottomSheetHeaderContainerHeight = bottomSheetHeaderContainer.getMeasuredHeight();
                        View pricePanel = coordinator.findViewById(R.id.pricePanel);
                        if (pricePanel != null) {
                            int pricePanelHeight = pricePanel.getMeasuredHeight();
                            View mktDataHolder = pricePanel.findViewById(R.id.mkt_data_holder);
                            if (mktDataHolder != null) {
                                int mktDataHolderHeight = mktDataHolder.getVisibility() == View.VISIBLE ? mktDataHolder.getMeasuredHeight() : 0;
                                // Example: coordinator 2000, app bar 600, visible market-data
                                // holder 200, header 150 gives 2000 - (600 - 200) - 150 = 1450. A
                                // hidden holder counts as 0, so the full app bar height is
                                // subtracted.
                                int availableHeight = coordinatorMeasuredHeight - (appBarMeasuredHeight - mktDataHolderHeight) - bottomSheetHeaderContainerHeight;
                                height = availableHeight;
                                logger().debug(".updateChartSize " +
                                        " availableHeight=" + availableHeight + " : coordinatorHeight=" + coordinatorMeasuredHeight +
                                        " - (appBarMeasuredHeight=" + appBarMeasuredHeight + " - mktDataHolderHeight=" + mktDataHolderHeight + ")" +
                                        " - bottomSheetHeaderContainerHeight=" + bottomSheetHeaderContainerHeight + "; " +
                                        " appBarHeight=" + appBarHeight + "; pricePanelHeight=" + pricePanelHeight);

                                boolean largerChart = PersistentConfig.instance.isLargerCharts();

                                // The threshold is a quarter of the width. For example, width 1080
                                // gives 270. An available height of 200 becomes 540 with larger
                                // charts and 270 without. A height of 1450 stays 1450 with larger
                                // charts and becomes 725 without.
                                if (height < (width / 4)) {
                                    int factor = largerChart ? 2 : 4;
                                    height = (width / factor);
                                    logger().debug(".updateChartSize  " + " small availableHeight: largerCharts=" + largerChart + "; use 1/|" + factor + " of width: " + height);
                                } else {
                                    if (!largerChart) {
                                        // For "non-large charts" - use half of 'height',
                                        // so reduce it.
                                        height /= 2;
                                    }
                                    logger().debug(".updateChartSize  " + " largerCharts=" + largerChart + " -> height=" + height);
                                }
                            }
                        }
                    }
                }
            }


            // Always called once the adapter exists, with the computed or the square fallback
            // size.
            m_chartAdapter.onSizeChanged(width, height);
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetails4ChartSectionFragment";
    }

    @Override
    public ContractDetailsChartSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey config, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData contractDetailsData, Object... args) {
        return new ContractDetailsChartSubscription(config, fragmentLogic, fragmentLogic.getSectionDescriptor(), contractDetailsData);
    }

    public void openOrderEditActivity(OrderRecord2 orderRecord, Double optionalPrice) {
        Context context = getContext();
        if (context != null) {
            // Builds the order-edit intent with the optional price; a null price is passed through
            // unchanged.
            Intent intent = BaseOrderEditFragment.getStartIntent(context, orderRecord, Boolean.TRUE, optionalPrice);
            RoRwSwitchLogic.startActivity(this, intent, null);
        } else {
            // Without a context the request is dropped and only a warning is logged.
            logger().warning("openOrderEditActivity ignored - null context");
        }
    }

    private void showFullScreenChart() {
        ActivityState states = states();
        logger().debug(".showFullScreenChart showFullScreenChart() states: " + states);

        // Does nothing while paused. The upgrade flag is cleared only when an adapter exists, and
        // always before the full-screen activity starts.
        if (!states.isPaused()) {
            if (m_chartAdapter != null) {
                ChartAdapter.applyUpgradeFlag(false);
            }
            try {
                Intent intent = FullScreenChartActivity.createIntent(getActivity(), false, this, fragmentLogic().getContractDetailsData());
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                // If the intent cannot be built, the error is logged and no activity starts.
                logger().err(".showFullScreenChart error: " + e, e);
            }
        } else {
            logger().warning(".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
        }
    }

    /**
     * The chart settings dialog is built only while the adapter exists. Otherwise super decides.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
        if (id == ChartLogic.CHART_SETTINGS_DIALOG && m_chartAdapter != null) {
            boolean isDarkTheme = DarkThemeChecker.isDarkTheme(activity);
            String mdStringTypes = fragmentLogic().getContractDetailsData().getConidExchange().asString();
            ChartDialog chartSettingsDialog = new ChartDialog(activity, getChartSubscription());
            final Dialog dialog = chartSettingsDialog;
            // On dismiss, clears the field and removes the managed dialog from the activity, so
            // the next show builds a fresh one through onCreateDialog.
            dialog.setOnDismissListener(i -> {
                m_chartSettingsDialog = null;
                activity.removeDialog(ChartLogic.CHART_SETTINGS_DIALOG);
            });
            m_chartSettingsDialog = chartSettingsDialog;
            return dialog;
        } else {
            return super.onCreateDialog(id, bundle, activity);
        }
    }

    @Override
    public ChartRenderer getChartPaintCallback() {
        // Returns null once the adapter has been destroyed or removed by a restriction.
        return m_chartAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (m_chartSettingsDialog != null) {
            m_chartSettingsDialog.refresh();
        }
    }

    private ChartSubscription getChartSubscription() {
        // The chart subscription is read from this fragment's ContractDetailsChartSubscription,
        // obtained through getOrCreateSubscription.
        return getOrCreateSubscription().getChartSubscription();
    }

    @Override
    public void childNavigation(boolean push) {
        // nothing for now
    }

}
