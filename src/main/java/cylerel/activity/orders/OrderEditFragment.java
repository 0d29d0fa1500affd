/*
 * Fragment behind the order ticket: it lets the user build, preview, transmit, modify or cancel an
 * order for one contract, and it keeps the buttons, sliders, side colours and optional panels in
 * step with the order's state. Records, order rules, preview data and submit results arrive
 * through the OrderEditSubscription and are pushed into the OrderEntryDataHolder, after which
 * checkButtons recomputes which controls show. User actions go the other way, through submitOrder,
 * m_orderTransmitTask, the RoRw upgrade step and transmitOrder. UI flags survive recreation in
 * OrderEntryFlagsState, and an optional chart-trader pane exchanges prices with the holder.
 */
package cylerel.activity.orders;

import account.Account;
import account.AccountInfo;
import account.AllocationDataHolder;

import dialogs.ClipboardUtils;
import alerts.TwsDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import clarification.ContractClarificationLogic;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsHolder;
import control.ContractInfo;
import app.contract.SecType;

import control.AccountUtils;
import control.Control;
import control.ExchangeFields;
import control.LinksManager;
import control.OrderEntryTelemetryManager;
import control.OrderPriceUtils;
import control.OrderSide;
import control.Record;

import crypto.ContractClarificationOrigin;

import dialogs.AccountDialogs;
import dialogs.OrderDialogs;

import fields.FieldIds;
import fields.FieldSet;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.FragmentLifecycleLogic;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.contractdetails.ContractDetailsUtils;
import cylerel.activity.contractdetails.ChildOrdersTable;
import cylerel.activity.contractdetails2.ComboLegsSection;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavigationMenu;
import cylerel.activity.performancedetails.PerformanceDetailsWebAppFragment;
import cylerel.activity.trades.TradingSettingsActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.BaseOrderParamItem;
import cylerel.shared.activity.orders.BuyingPowerSummary;
import cylerel.shared.activity.orders.ManualCancelTimeDialog;
import cylerel.shared.activity.orders.MarketPriceHelper;
import cylerel.shared.activity.orders.OneCancelsAnotherController;
import cylerel.shared.activity.orders.OrderCancelAction;
import cylerel.shared.activity.orders.OrderConditionsController;
import cylerel.shared.activity.orders.OrderDataParcelable;
import cylerel.shared.activity.orders.OrderEditBase;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.chart.ChartDialog;
import cylerel.shared.chart.ChartTraderLinePriceType;
import cylerel.shared.chart.PriceSelectProvider;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.BadgeSection;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.component.RoundFrameLayout;
import cylerel.shared.ui.component.SafeListView;
import cylerel.shared.ui.component.TwsSlider;
import cylerel.shared.ui.table.AdjustableTextView;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.ui.tooltip.TooltipFactory;
import cylerel.shared.ui.tooltip.TooltipType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ContractUtils;
import cylerel.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import links.LinksCallback;

import marketdata.MarketDataSubscriptionHelper;

import messages.InvalidDataException;

import navigation.AccountNavigator;

import cylerel.shared.activity.orders.OrderEntryView;

import orderlist.AbstractOrderPanel;

import orders.MuniCompliance;
import orders.OrderDetails;
import orders.OrderPresets;
import orders.OrderQueryRequest;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatuses;
import orders.OrderTypeToken;
import orders.OrderView;

import performance.PerformanceDetailsHeader;
import performance.PerformanceDetailsSubscription;
import performance.PerformanceDetailsSupport;

import pb.OrderPreviewMessages;

import strings.ResourceStrings;

import app.broker.AppServices;

import ssoserver.AuthHeader;

import theme.ThemeColors;

import util.StringUtils;

import utils.ActivityTitleHelper;
import utils.ClientIdentity;
import utils.ComboUtils;
import utils.FeaturesHelper;
import utils.LogUtils;

import webdrv.RestWebAppType;
import webdrv.WebAppRegistry;

public class OrderEditFragment extends BaseOrderEditFragment<OrderEditSubscription, OrderEntryDataHolder> implements OrderEntryView,
        PageConfigProvider, PriceSelectProvider, ContractClarificationLogic.Listener {

    /**
     * Bundle key under which onSaveInstanceGuarded stores one of the two ad-shown flags and
     * onCreateGuarded reads it back; it and SHARES_AD_SHOWN must stay distinct, or one flag would
     * overwrite the other.
     */
    private static final String CASH_QTY_AD_SHOWN = "cash_qty_ad_shown";

    /**
     * Fragment-manager tags used to find a help bottom sheet that is already shown, so a second
     * tap reuses it instead of stacking a duplicate.
     */
    private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";

    private static final String MIDPRICE_HELP_TAG = "midPriceHelp";

    /**
     * Tag of the performance-details web fragment in the child fragment manager.
     * inflatePerformanceDetailsIfNeeded looks it up first, so a recreated fragment keeps the
     * existing child rather than adding a second one.
     */
    private static final String PERF_DET_FRAG_TAG = "performance_details_frag";

    private static final String SHARES_AD_SHOWN = "shares_ad_shown";

    private OrderEntryBondPanel m_bondDetailsHeader;
    private int m_buyBg;
    private int m_buyBlue100;
    private int m_buyBlueStatusTint;
    private TwsSlider m_cancelSlider;
    private boolean m_cashQuantityAdShown;
    private ChartPriceSelectFragment m_chartPriceSelectFragment;
    private View m_chartTraderBtn;
    /**
     * Tri-state: null until the block posted by showChartTrader first runs, then the visibility it
     * last applied; chartTraderShown() reads null as false.
     */
    private Boolean m_chartTraderShown;
    private ViewGroup m_comboLegDetails;
    private View m_commissionAndCostImpactContainer;
    private TextView m_commissionCostsText;
    private SpannableString m_commissionFreeSpannable;
    private SpannableString m_commissionPreviewSpannable;
    private ComparableBondsHolder m_comparableBondsHeader;
    private ContractClarificationLogic m_contractClarificationLogic;
    private Button m_costImpactButton;
    private View m_creditLabel;
    private View m_debitLabel;
    private View m_eventTraderButtons;
    private AdjustableTextView m_eventTraderOpen;
    private View m_indicator;
    /**
     * Side-adjusted legs text last rendered, so updateFromRecordUi rebuilds the leg rows only when
     * that text actually changes.
     */
    private String m_lastLegsDescription;
    private BadgeSection m_legsHeader;
    private View m_lmtPriceEditorHolder;
    private TwsSlider m_muniPreviewButton;
    private View m_orderButtons;
    private View m_overlay;
    private PerformanceDetailsHeader m_performanceDetailsHeader;
    private PerformanceDetailsWebAppFragment m_performanceDetailsWebappFragment;
    private FloatingActionButton m_previewButton;
    private View m_previewCreditLabel;
    private View m_previewDebitLabel;
    private PriceTypePanelViewModel m_pricePanel;
    private AppBarLayout m_pricePanelHolder;
    private View m_recInvAds;
    private TextView m_recInvAdsText;
    /**
     * Latest visibility asked of showChartTrader but not yet applied. The posted block consumes it
     * and sets it back to null, which also makes any older queued block return without acting.
     */
    private Boolean m_requestedShowChartTrader;
    private int m_sellRed100;
    private int m_sellRedStatusTint;
    private boolean m_sharesAdShown;
    private TransparentSlidingPaneLayout m_slidingPanel;
    private FrameLayout m_slidingPanelRight;
    private View m_tabs;
    private OrderStatusLabel m_titleViewManager;
    private FloatingActionButton m_transmitCancelOrderButton;
    private TwsSlider m_transmitModifySlider;
    private FloatingActionButton m_transmitResetModificationsButton;
    private TwsSlider m_transmitSlider;
    private int m_twsToolbarTint;
    /**
     * UI flags such as expanded sections, preview, side, partition and control type, written in
     * onSaveInstanceGuarded and replaced by the restored object in initOrderEditState.
     */
    private OrderEntryFlagsState m_orderEditState = new OrderEntryFlagsState();
    /**
     * m_keyboardUp makes the app bar collapse only once per keyboard appearance; m_initialHeight
     * is the tallest root-layout height seen so far and serves as the keyboard-closed reference.
     */
    private boolean m_keyboardUp = false;
    private Integer m_initialHeight = null;

    /**
     * Receives submits from all four sliders. The two callbacks differ only in the confirm flag,
     * which matters just for the cancel slider.
     */
    private final TwsSlider.OnSubmitListener m_sliderListener = new TwsSlider.OnSubmitListener() {

        @Override
        public void onSubmitWithConfirmation(View view) {
            handleSubmit(view, true);
        }

        @Override
        public void onSubmit(View view) {
            handleSubmit(view, false);
        }

        private void handleSubmit(View view, boolean confirm) {
            OrderEntryDataHolder holder = dataHolder();
            OrderEditSubscription subscription = getSubscription();
            // Nothing happens while logged out or before the holder and subscription exist, so a
            // slide on a ticket that is not fully set up is ignored.
            if (!Control.getInstance().isLoggedIn() || holder == null || subscription == null) {
                // not logged in - no actions here
                return;
            }
            // The holder's overnight-support flag is pushed into the subscription before any
            // branch runs, so every submit path sees the current value.
            subscription.setOrderEnabled(holder.isOvernightSupported());
            // Transmit and modify slides act only while no submit is in flight. When trading is
            // allowed and no preview is shown, the slide opens the preview instead of sending, and
            // the next slide submits; when trading is not allowed the slide submits directly.
            if (!subscription.isSubmitted() && (view == m_transmitSlider || view == m_transmitModifySlider)) {
                if (!holder.isTradingAllowed() || holder.isPreviewShown()) {
                    submitOrder();
                } else {
                    togglePreview();
                }
            } else if (view == m_cancelSlider) {
                // With confirmation requested, dialog 12 is shown instead of cancelling. Without
                // it the subscription is first marked submitted, which checkButtons turns into the
                // submitted slider look and which keeps later transmit slides out of the first
                // branch, and only then does cancelOrder run.
                if (confirm) {
                    showDialog(12);
                } else {
                    subscription.setSubmitted(true);
                    cancelOrder();
                }
            } else if (view == m_muniPreviewButton) {
                // The muni preview slider only toggles the preview; checkButtons shows it in place
                // of the transmit slider until the muni order has been previewed.
                togglePreview();
            }
        }
    };

    /**
     * Click handler shared by the reset-modifications, cancel-order and preview buttons; like the
     * sliders it does nothing while logged out.
     */
    private final View.OnClickListener m_buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Control.getInstance().isLoggedIn()) {
                // not logged in - no actions here
                return;
            }
            if (v == m_transmitResetModificationsButton) {
                OrderEntryDataHolder holder = dataHolder();
                // Reset discards the user's selections. For a live order with a record it also
                // reloads the order's values and closes the preview, and the quantity is then
                // re-sent so the performance panel follows the restored size.
                holder.clearSelections();

                if (isOrderEditModeWithRecord()) {
                    holder.restoreOrder(getSubscription().order());
                    collapseOrderPreview();
                }
                onQuantityChanged(holder.quantity());
            } else if (v == m_transmitCancelOrderButton) {
                // The cancel-order button always asks through dialog 12, whereas the cancel slider
                // can skip the dialog.
                showDialog(12);
            } else if (v == m_previewButton) {
                togglePreview();
            }
        }
    };

    /**
     * Final local step before sending. It is run by the confirm-transmit, fractions-alert and
     * muni-compliance dialogs, and directly by submitOrder when none of them applies.
     */
    private final Runnable m_orderTransmitTask = new Runnable() {

        @Override
        public void run() {
            OrderEntryDataHolder holder = dataHolder();
            // Editing is stopped first so that a value still in an input field is committed before
            // validation reads it.
            holder.stopEditing();

            String message = holder.validationMessage();
            // A non-empty validation message is shown through the subscription and this task sends
            // nothing. Otherwise control passes to roRwSwitchLogic().upgradeRoRw, and the
            // handleUpgradeIntent override in createRoRwSwitchLogic is where the transmit or the
            // OCA save is done.
            if (StringUtils.isNotEmpty(message)) {
                getSubscription().setMessageState(message);
            } else {
                roRwSwitchLogic().upgradeRoRw(null);
            }
        }
    };

    /**
     * Attached in initOrdersList to the child-orders adapter, so every data change refreshes the
     * holder's child orders; a change arriving while there is no holder is ignored.
     */
    private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            OrderEntryDataHolder holder = dataHolder();
            if (holder != null) {
                holder.updateChildOrders();
            }
        }
    };

    /**
     * Drives the chart-trader pane. The navigation drawer is locked closed while the pane is open
     * and unlocked when it closes, and during a slide the alpha of the overlay and tabs and the
     * content padding follow the slide offset.
     */
    private final SlidingPaneLayout.PanelSlideListener m_chartTraderSlideListener = new SlidingPaneLayout.PanelSlideListener() {
        // Walks from the activity to the navigation menu and then to the drawer layout, stopping
        // silently at the first null, and sets the lock mode for the start-edge drawer only.
        private void applyDrawerLockMode(int lockMode) {
            BaseActivity activity = activity();
            if (activity != null) {
                NavigationMenu navigationMenu = activity.navigationDrawer();
                if (navigationMenu != null) {
                    DrawerLayout drawer = navigationMenu.drawerLayout();
                    if (drawer != null) {
                        drawer.setDrawerLockMode(lockMode, Gravity.START);
                    }
                }
            }
        }

        @Override
        public void onPanelClosed(View panel) {
            applyDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPanelOpened(View panel) {
            applyDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Focus moves to the pane when it opens, and the chart is resized for the now visible
            // pane.
            m_slidingPanel.requestFocus();
            updateChartSize();
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // slideOffset runs from 0, closed, to 1, open. With a preview dimension of 40 px, an
            // offset of 0.25 gives a start padding of 40*2*0.75 = 60 px.
            applyAlpha(slideOffset);
            updateStartEndPadding(slideOffset);
        }
    };

    public void cashQuantityAdShown(boolean b) {
        m_cashQuantityAdShown = b;
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    @Override
    public OrderEntryFlagsState orderEditState() {
        return m_orderEditState;
    }

    public void sharesAdShown(boolean b) {
        m_sharesAdShown = b;
    }

    public void startPostTrade() {
        startPostTrade(orderId());
    }

    /**
     * @return can be null only if controller wasn't bound to activity.
     */
    @Override
    public BaseActivity activity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        } else {
            return null;
        }
    }

    public boolean cashQuantityAdShown() {
        return m_cashQuantityAdShown;
    }

    /**
     * Builds the subscription from fields captured from the launch data, defaulting null close
     * flags to false. A predefined size of 0 means none and is not passed on, and in edit mode the
     * existing order id is set so that the subscription follows that order rather than a new one.
     */
    @Override
    public OrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        OrderEditSubscription subscription = new OrderEditSubscription(key, this, m_record, m_side,
                LogUtils.boolOrDefault(m_closePosition, false),
                LogUtils.boolOrDefault(m_closeSide, false),
                m_comboConidex, m_initialOrderType, m_initialDominantPrice, buildOrderOrigin(), isOCASecondaryOrder());
        if (m_predefinedSize != 0) {
            subscription.setPredefinedSize(m_predefinedSize);
        }
        if (isEditMode()) {
            subscription.setOrderId(orderId(), false);
        }
        return subscription;
    }

    /**
     * Hands the optional text to the shared full-search object as its symbol and navigates to it;
     * invokeFullSearch() and startSearch pass null.
     */
    public void invokeFullSearch(String text) {
        m_fullSearch.setSymbol(text);
        navigateAway(m_fullSearch);
    }

    /**
     * Restores the saved UI flags into a newly created holder first, so sections reopen as they
     * were. Side-dependent wiring (toolbar colours, sliders, preview button) is done only for a
     * buy 'B' or sell 'S' side. Both touch listeners report to the subscription whether the
     * keyboard, a dropdown or a spinner changed the limit price or the size.
     */
    @Override
    public void setAndInitDataHolder(OrderEntryDataHolder dataHolder) {
        super.setAndInitDataHolder(dataHolder);
        dataHolder.setFractionalSharesMode(m_orderEditState.fractionalSharesMode());
        dataHolder.setAdvancedExpanded(m_orderEditState.advancedExpanded());
        dataHolder.setAttachedOrdersExpanded(m_orderEditState.attachedOrdersExpanded());
        dataHolder.setReadOnly(m_orderEditState.readOnly());
        dataHolder.setExitStrategyExpanded(m_orderEditState.exitStrategyExpanded());
        {
            // The conditions add/edit area is restored only when the holder has a conditions
            // controller.
            OrderConditionsController condController = dataHolder.getConditionsController();
            if (condController != null) {
                condController.setAddEditVisible(m_orderEditState.conditionsVisible());
            }
        }

        logger().log(".setAndInitDataHolder Order edit (for " + m_contract.details().toString() + "). Side: " + m_side, true);

        if ((m_side == 'B') || (m_side == 'S')) {
            updateToolbarColors();
            dataHolder.setOrderSide(m_side);
            dataHolder.setTransmitSlider(m_transmitSlider);
            dataHolder.setModifySlider(m_transmitModifySlider);
            dataHolder.styleSlider(m_cancelSlider);
            m_cancelSlider.setIdleText(getString(R.string.CANCEL_ORDER));
            dataHolder.setPreviewButton(m_previewButton);
        }

        dataHolder.limitPriceParam().setTouchListener(new BaseOrderParamItem.TouchListener() {
            @Override
            public void onKeyboard() {
                getSubscription().onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }

            @Override
            public void onDropdown() {
                getSubscription().onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onSpinner() {
                getSubscription().onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }
        });

        dataHolder.sizeParam().setTouchListener(new BaseOrderParamItem.TouchListener() {
            @Override
            public void onKeyboard() {
                getSubscription().onSizeTouched(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }

            @Override
            public void onDropdown() {
                getSubscription().onSizeTouched(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onSpinner() {
                getSubscription().onSizeTouched(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }
        });
    }

    public boolean sharesAdShown() {
        return m_sharesAdShown;
    }

    /**
     * Ends this activity with RESULT_OK and opens the post-trade screen for the given order. The
     * extras start from the combo web-app intent for this contract, gain the extended symbol and
     * are overlaid with this fragment's arguments. The keys describing how this ticket was opened
     * (duplicate data, counters, size, close flag, partition, prices) are then removed. orderId
     * must be non-null because putLong unboxes it.
     */
    public void startPostTrade(Long orderId) {
        // Without a live activity nothing is finished and nothing is started.
        Activity activity = getActivityIfSafe();

        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

        // The ticket is already finishing at this point; everything below reads only this
        // fragment's fields.
        ContractInfo contractInfo = m_record.contractInfo();
        String symbol = contractInfo != null ? contractInfo.symbol() : null;
        SecType secType = SecType.fromCode(m_record.secType());
        ConidExchange conidExchange = m_record.conidExchange();
        String symbolExtension = m_record.symbolExtension();
        String underConid = m_record.underlyingConid();
        String tradingClass = m_record.tradingClass();

        Bundle extras = WebAppComboActivity.getStartActivityIntent(getContext(), conidExchange.getConidEx(), symbol,
                secType.getCode(), false).getExtras();
        extras.putString("cylerel.activity.symbol.extended",
                BaseUIUtil.extendedSymbol(m_record.conidEx(), secType, symbol, symbolExtension, underConid, tradingClass,
                        m_record.description()));

        // Remove unexpected parameters
        extras.putAll(getArguments());
        extras.putLong("cylerel.act.order.orderId", orderId);
        extras.putParcelable("cylerel.contractdetails.data", m_contract);
        extras.remove("cylerel.activity.order.data.duplicate");
        extras.remove("cylerel.intent.counter");
        extras.remove("cylerel.intent.counter.delegate");
        extras.remove("cylerel.act.contractdetails.orderSize");
        extras.remove("cylerel.act.contractdetails.orderClose");
        extras.remove("cylerel.pportfolio.partition.id");
        extras.remove("cylerel.act.order.initial_dominant_price");
        extras.remove("cylerel.activity.exit.strategy.profit.taker.price");
        extras.remove("cylerel.activity.exit.strategy.stop.loss.price");

        Intent intent = PostTradeExperienceActivity.createIntent(getContext(), extras);
        addContractDetailsExtras(intent);

        startActivity(intent);
    }

    /**
     * Adds the contract data and the id of this fragment's subscription key under the
     * contract-details extras.
     */
    private void addContractDetailsExtras(Intent intent) {
        intent.putExtra("cylerel.contractdetails.data", m_contract);
        intent.putExtra("cylerel.contractdetails.index", createSubscriptionKey().id());
    }

    /**
     * Reveals the commission/cost container and the cost-impact button only when the presets ask
     * for a cost report; the button then requests a preview that includes the cost report. Nothing
     * is hidden when the flag is off, so a button shown once stays shown.
     */
    private void addCostImpactButtonIfNeeded(OrderRulesResponse rulesResponse) {
        // Show cost impact button if we should show cost report
        OrderPresets presets = rulesResponse.presets();
        if (presets != null && presets.isCostReport()) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_costImpactButton.setVisibility(View.VISIBLE);
            m_costImpactButton.setOnClickListener(view -> {
                requestOrderPreviewWithIbkrEuCostReport();
            });
        }
    }

    /**
     * Acts only while the chart trader is shown. Indicator and overlay take the slide offset as
     * alpha and the tabs the reverse; the panel background is blended toward gray by half the
     * reverse, so at offset 0 it is 50% gray and at offset 1 it is the plain theme background.
     */
    private void applyAlpha(float alpha) {
        if (chartTraderShown()) {
            m_indicator.setAlpha(alpha);
            m_overlay.setAlpha(alpha);

            float reverseAlpha = 1f - alpha;
            m_tabs.setAlpha(reverseAlpha);
            if (m_chartPriceSelectFragment != null) {
                m_chartPriceSelectFragment.applyAlpha(alpha);
            }
            int color = ColorUtils.blendARGB(ThemeColors.background, Color.GRAY, reverseAlpha * 0.5f);
            m_slidingPanel.setBackgroundColor(color);
        }
    }

    /**
     * Applies a dominant price passed in the arguments, with Double.MAX_VALUE meaning none. It
     * goes only to an order already transmitted and not done, and the argument is then removed so
     * it applies once; otherwise a toast says the order is done and the argument stays. It returns
     * early while there is no holder, as when setArguments runs before the view exists.
     */
    private void applyDominantPriceIfNeeded() {
        final OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        Bundle ai = getArguments();
        double dominantPrice = Double.MAX_VALUE;
        if (ai != null) {
            dominantPrice = ai.getDouble("cylerel.act.order.dominant_price", Double.MAX_VALUE);
        }
        if (dominantPrice != Double.MAX_VALUE) {
            if (!holder.isNewOrder() && !OrderStatuses.isDone((String) getSubscription().order().status())) {
                holder.setDominantPrice(dominantPrice);
                ai.remove("cylerel.act.order.dominant_price");
            } else {
                Toast.makeText(activity(), R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A dominant price from the launch data goes only to a new order and is cleared after use;
     * null, zero or the max value means there is none. For a transmitted order it is only logged
     * as an error and kept.
     */
    private void applyInitialDominantPriceIfNeeded() {
        if (!LogUtils.isNullOrZeroOrMax(m_initialDominantPrice)) {
            if (dataHolder().isNewOrder()) {
                dataHolder().setDominantPrice(m_initialDominantPrice);
                m_initialDominantPrice = null;
            } else {
                logger().err(".applyInitialDominantPriceIfNeeded Can't set initial dominant price to transmitted order");
            }
        }
    }

    /**
     * Origin for the request: null without launch intent data, "ChartTrOE" while the chart
     * trader's price selection is enabled, and otherwise the orderOrigin extra from the intent,
     * which may itself be null.
     */
    private String buildOrderOrigin() {
        if (m_intentData == null) {
            return null;
        }
        String diffOrigin = m_intentData.getStringExtra("cylerel.act.contractdetails.orderOrigin");
        // orders sent from the chart trader are marked with their own origin
        return m_chartPriceSelectFragment != null
                && ((ChartPriceSelectSubscription) m_chartPriceSelectFragment.getSubscription()).getPriceSelectEnabled()
                ? "ChartTrOE" : diffOrigin;
    }

    /**
     * The argument is either null or the manual cancel time chosen in the dialog, in milliseconds,
     * and goes as the last argument of OrderQueryRequest.create, with -1L as the second. The reply
     * goes to the subscription's response handler, and no request is sent without an account.
     */
    private void cancelAllInt(Long orderId) {
        Account account = dataHolder().getAccountModel();
        if (account != null) {
            Control.getInstance().sendOrderRequest(OrderQueryRequest.create(account.id(), -1L, null, orderId),
                    getSubscription().responseHandler());
        }
    }

    private boolean chartTraderShown() {
        return m_chartTraderShown == null ? false : m_chartTraderShown.booleanValue();
    }

    /**
     * Shows a credit or debit tag next to the limit price for combo ('bag') orders that are not
     * read-only. A market order uses the price from MarketPriceHelper and other types use the
     * limit price; only a Double price gives a tag, so an unset price shows neither. Without a
     * holder, both tags are hidden and the limit editor row keeps its visibility.
     */
    private void checkLimitPriceCreditDebitLabel() {
        BaseUIUtil.DebitCreditTip creditDebitIndicator = BaseUIUtil.DebitCreditTip.NONE;

        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            boolean isReadOnly = holder.isReadOnly2();

            if (isBag() && !isReadOnly) {
                Object price;
                if (holder.getOrderTypeOrDefault() == OrderTypeToken.MARKET) {
                    price = MarketPriceHelper.marketPrice(record(), holder.getRulesResponse());
                } else {
                    price = holder.limitPrice();
                }

                if (price instanceof Double) {
                    creditDebitIndicator = BaseUIUtil.debitCreditTip(holder.side(), (Double) price);
                }
            }

            // The limit editor row shows when the order is editable or its limit price is
            // editable, and only if the limit price is not hidden.
            boolean showLimit = (!isReadOnly || holder.isLimitPriceEditable()) && !holder.isLimitPriceHidden();
            BaseUIUtil.setVisible(m_lmtPriceEditorHolder, showLimit);
        }

        // credit debit fields
        BaseUIUtil.setVisible(m_creditLabel, creditDebitIndicator == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.setVisible(m_debitLabel, creditDebitIndicator == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * Preview-area counterpart of the limit tags. hidePreview true always hides both tags, which
     * togglePreview uses while a new preview is pending; onOrderPreviewData passes false once
     * preview data with its price has arrived.
     */
    private void checkOrderPreviewCreditDebitLabel(boolean hidePreview) {
        BaseUIUtil.DebitCreditTip creditDebitIndicator = BaseUIUtil.DebitCreditTip.NONE;

        if (!hidePreview && isBag() && dataHolder() != null) {
            creditDebitIndicator = BaseUIUtil.debitCreditTip(dataHolder().side(), dataHolder().previewPrice());
        }

        BaseUIUtil.setVisible(m_previewCreditLabel, creditDebitIndicator == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.setVisible(m_previewDebitLabel, creditDebitIndicator == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * Switches the button area to the state of a transmitted order. The transmit slider is hidden,
     * the holder sets up the modify slider, the cancel slider is shown when the holder has no
     * order available, and the done check runs only once the order carries a status.
     */
    private void checkTransmitCancelSlider() {
        logger().log(".checkTransmitCancelSlider hiding transmitSlider. orderId=" + orderId(), true);
        m_transmitSlider.setVisibility(View.GONE);

        OrderEntryDataHolder holder = dataHolder();
        holder.initModifySlider(m_transmitModifySlider);

        if (!holder.hasOrderAvailable()) {
            m_cancelSlider.setVisibility(View.VISIBLE);
        }

        if (getSubscription().order().hasStatus()) {
            checkOrderIsDone();
        }
    }

    /**
     * The prompt text comes from the muni compliance in the order rules and is read as HTML;
     * without it the dialog has no message. Yes runs the transmit task and No resets the sliders.
     * The dialog cannot be dismissed by back or outside taps, so one of the two buttons must
     * decide.
     */
    private AlertDialog createMuniCompliancePromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        MuniCompliance muniCompliance = getSubscription().orderRules() != null ? getSubscription().orderRules().muniCompliance() : null;
        if (muniCompliance != null) {
            builder.setMessage(Html.fromHtml(muniCompliance.getPrompt()));
        }
        builder.setPositiveButton(R.string.YES, (dialog, which) -> {
            m_orderTransmitTask.run();
        });
        builder.setNegativeButton(R.string.NO, (dialog, which) -> {
            dialog.dismiss();
            resetSliders();
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Dialog 125 tells the user that presets were applied; its HTML message embeds the contract's
     * conidEx and the trading-settings request code as query parameters. The positive button
     * suppresses dialog 125 from then on and tells the presets listener; the neutral button just
     * closes, and its text is recoloured to the primary text colour when the dialog shows.
     */
    private TwsDialog createPresetAppliedDialog() {
        TwsDialog dialog = new TwsDialog(activity(), 125, false, false);
        Spanned msg = BaseUIUtil.fromHtml(ResourceStrings.getFormattedString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2,
                "CEX=" + record().conidEx() + "&OPIM=true&reqId=" + getTradingSettingsRequestCode()));
        dialog.messageView().setText(msg);
        dialog.setPositiveAction(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), () -> {
            ClipboardUtils.suppressDialog(125);
            OrderEntryDataHolder.PresetsListener presetsListener = dataHolder() != null ? dataHolder().presetsListener() : null;
            if (presetsListener != null) {
                presetsListener.onDontShowAgain(true);
            }
        });
        dialog.setNeutralAction(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
        dialog.setOnShowListener(dialog1 -> {
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setTextColor(BaseUIUtil.getThemeColor(neutralButton.getContext(), R.attr.primary_text));
        });

        return dialog;
    }

    /**
     * Dialog 139 offers to restart the activity so changed presets take effect, while the neutral
     * button keeps the current entries. The restart is skipped with a log line if the fragment has
     * lost its activity in the meantime.
     */
    private AlertDialog createReopenAfterPresetChangeDialog() {
        TwsDialog dialog = new TwsDialog(getActivity(), 139, true, false);
        dialog.setMessage(R.string.RESTART_AFTER_PRESET_CHANGE);

        dialog.setPositiveAction(ResourceStrings.getString(R.string.APPLY_PRESETS), () -> {
            BaseActivity baseActivity = (BaseActivity) getActivityIfSafe();
            if (baseActivity == null) {
                logger().log(".createReopenAfterPresetChangeDialog failed: fragment destroyed");
                return;
            }
            baseActivity.restartActivity();
        });

        dialog.setNeutralAction(ResourceStrings.getString(R.string.KEEP_CHANGES), null);
        return dialog;
    }

    /**
     * Resets every alpha to 0 and the panel background to the theme colour before showChartTrader
     * changes visibility; applyAlpha sets the final values afterwards.
     */
    private void deleteAlpha() {
        m_indicator.setAlpha(0);
        m_overlay.setAlpha(0);
        m_tabs.setAlpha(0);
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.deleteAlpha();
        }
        m_slidingPanel.setBackgroundColor(ThemeColors.background);
    }

    /**
     * Inflated only for municipal bonds and only once: after inflation the stub is replaced by a
     * layout containing bond_details_container, so the check fails on later calls. The initial
     * expanded state comes from the saved flags.
     */
    private void inflateBondDetailsIfNeeded(View rootLayout) {
        if (SecType.isMuni(record()) && rootLayout.findViewById(R.id.bond_details_container) == null) {
            ViewStub bondDetailsStub = (ViewStub) rootLayout.findViewById(R.id.bond_details_stub);
            if (bondDetailsStub != null) {
                String headerText = ResourceStrings.getString(R.string.BOND_DETAILS);
                View bondDetailsRootView;
                bondDetailsStub.setLayoutResource(R.layout.bond_details);
                bondDetailsRootView = bondDetailsStub.inflate();
                m_bondDetailsHeader = new OrderEntryBondPanel(activity(), bondDetailsRootView,
                        R.id.bond_data_column1, R.id.bond_details_container, headerText, m_orderEditState.bondDetailsExpanded());
                m_bondDetailsHeader.updateBondData(m_record);
            }
        }
    }

    /**
     * Same one-time stub pattern for the comparable-bonds section; its rows are filled later by
     * populateBonds once order rules exist.
     */
    private void inflateComparableBondsIfNeeded(View rootLayout) {
        if (SecType.isMuni(record()) && rootLayout.findViewById(R.id.comparable_bonds_container) == null) {
            ViewStub comparableBondStub = (ViewStub) rootLayout.findViewById(R.id.comparable_bonds_stub);
            if (comparableBondStub != null) {
                String comparableBondsText = ResourceStrings.getString(R.string.COMPARABLE_BONDS);
                View comparableBondsRootView;
                comparableBondStub.setLayoutResource(R.layout.comparable_bonds);
                comparableBondsRootView = comparableBondStub.inflate();
                m_comparableBondsHeader = new ComparableBondsHolder(activity(), comparableBondsRootView,
                        R.id.comparable_bonds_holder, R.id.comparable_bonds_container, comparableBondsText,
                        m_orderEditState.comparableBondsExpanded());
            }
        }
    }

    private void inflatePerformanceDetailsIfNeeded(View rootLayout) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // the child fragment manager may already be destroyed when this is called from a record update
        if (!FragmentLifecycleLogic.isAlive(childFragmentManager)) {
            return;
        }

        // The section appears only when the record reports a market data status for which
        // performance details are available, and only once, keyed on
        // performance_details_container. An existing child fragment under PERF_DET_FRAG_TAG is
        // reused, so after recreation the web fragment is not added twice.
        BaseActivity activity = activity();
        String marketDataStatus = m_record != null ? m_record.marketDataStatus() : null;
        if (activity != null && StringUtils.isNotEmpty(marketDataStatus)
                && PerformanceDetailsSupport.isAvailable(marketDataStatus)
                && rootLayout.findViewById(R.id.performance_details_container) == null) {
            ViewStub performanceDetailsStub = (ViewStub) rootLayout.findViewById(R.id.performance_details);
            if (performanceDetailsStub != null) {
                String headerText = ResourceStrings.getString(R.string.PERFORMANCE_DETAILS);

                View perfDetailsRootView;
                performanceDetailsStub.setLayoutResource(R.layout.performance_details);
                perfDetailsRootView = performanceDetailsStub.inflate();
                m_performanceDetailsHeader = new PerformanceDetailsHeader(perfDetailsRootView,
                        R.id.web_driven_layout_container, R.id.tws_web_view,
                        headerText, m_orderEditState.performanceDetailsExpanded());

                m_performanceDetailsWebappFragment = (PerformanceDetailsWebAppFragment) childFragmentManager
                        .findFragmentByTag(PERF_DET_FRAG_TAG);
                if (m_performanceDetailsWebappFragment == null) {
                    m_performanceDetailsWebappFragment = PerformanceDetailsWebAppFragment.create(m_record.conidEx(), null);

                    childFragmentManager.beginTransaction().add(R.id.web_driven_layout_container,
                            m_performanceDetailsWebappFragment, PERF_DET_FRAG_TAG).commit();
                }
            }
        }
    }

    /**
     * A combo is recognised by the BAG security type; when the record has no security type, the
     * contract's conid-exchange decides.
     */
    private boolean isBag() {
        String secType = record().secType();
        return StringUtils.isEmpty(secType) ? record().conidExchange().isCombo() : SecType.BAG.getCode().equals(secType);
    }

    /**
     * The dialog's milliseconds are read when the runnable runs, not when it is built, so the
     * user's final choice is the one used.
     */
    private Runnable manualCancelAllTimeRunnable(ManualCancelTimeDialog dialog) {
        return () -> cancelAllInt(dialog.getValuesInMilliSeconds());
    }

    /**
     * Passes the subscription's order as JSON in the "order" parameter of the event-trader SSO
     * link; without an activity only an error is logged.
     */
    private void openEventTrader() {
        AuthHeader action = AuthHeader.eventTraderLink();
        action.setParameters(Collections.singletonMap("order", getSubscription().orderJson().toString()));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AccountNavigator.openSso(activity, action);
        } else {
            logger().err("openEventTrader. Can't open SSO action. Activity is null");
        }
    }

    /**
     * Requests post-trade links only when the registry has none yet; both callbacks only log.
     */
    private void postTradeLinksRequest() {
        RestWebAppType type = RestWebAppType.POST_TRADE;
        if (WebAppRegistry.links(type) == null) {
            LinksManager.instance().requestLinks(type, new LinksCallback() {
                @Override
                public void onFailed(String reason) {
                    OrderEditFragment.this.logger().err(".postTradeLinksRequest links receive failed. Reason: " + reason);
                }

                @Override
                public void onReceived(Map links) {
                    if (LogUtils.isDebugEnabled()) {
                        OrderEditFragment.this.logger().log(".postTradeLinksRequest links for post trade webapp received");
                    }
                }
            });
        }
    }

    /**
     * Puts the holder's overnight switch back to the given state when the user declines the
     * dialog; without a holder it does nothing.
     */
    private void revertOvernightTradingSwitchPosition(boolean enabled) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.setOvernightTrading(enabled);
        }
    }

    /**
     * For a secondary order of a one-cancels-another group, the local id, the saved order data and
     * a request are stored in the base class's static OCA fields, a second request is added to the
     * holder's OCA controller, and the activity finishes. If building a request throws, the error
     * is logged, the activity stays open, and the static fields set before the failing call keep
     * their new values.
     */
    private void saveOCAOrder() {
        try {
            BaseOrderEditFragment.s_simulatedOCALocalOrderId = m_localOrderId;
            BaseOrderEditFragment.s_simulatedOCAOrderData = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
            BaseOrderEditFragment.s_simulatedOCAOrderRequest = createOrderRequest(true, false);
            OrderEntryDataHolder holder = dataHolder();
            OneCancelsAnotherController ocaController = holder != null ? holder.ocaController() : null;
            if (ocaController != null) {
                ocaController.addOrder(createOrderRequest(true, false));
            }
            activity().finish();
        } catch (InvalidDataException e) {
            LogUtils.err(e.getMessage(), e);
        }
    }

    /**
     * Wires the manual cancel-time dialog: the given runnable runs on confirm. On cancel, the
     * subscription is marked not submitted and the sliders reset so the user can try again. On
     * dismiss, the shared dismiss listener runs with a null dialog.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable runnable) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(runnable,
                () -> {
                    getSubscription().setSubmitted(false);
                    resetSliders();
                }, () -> dialogDismissListener().onDismiss(null)));
    }

    /**
     * Orders with an algo strategy keep their filter; for the others the order-type filter is set
     * from the order, with applied telling whether it is in force.
     */
    private void setOrderTypeFilterIfNeeded(OrderView order, boolean applied) {
        if (StringUtils.isEmpty(order.getAlgoStrategy())) {
            dataHolder().setOrderTypeFilter(order.getOrderType(), applied);
        }
    }

    /**
     * Finds the chart price-select fragment in the activity. Without it, every chart-trader field
     * stays null and the later null checks skip the pane. Otherwise the fragment and this ticket
     * share one subscription, the sliding-pane views are looked up, and the chart button opens the
     * pane and hides the keyboard.
     */
    private void setupChartTrader() {
        FragmentActivity activity = getActivity();
        ChartPriceSelectFragment fragment = activity != null
                ? (ChartPriceSelectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chart_price_select_fragment)
                : null;
        m_chartPriceSelectFragment = fragment;
        if (fragment == null) {
            return;
        }
        fragment.priceSelectProvider(this);
        syncChartPriceSelectSubscription(m_chartPriceSelectFragment);
        View slidingContentRoot = activity.findViewById(R.id.right_sliding_content_root);
        m_slidingPanel = (TransparentSlidingPaneLayout) slidingContentRoot.findViewById(R.id.sliding_panel);
        m_slidingPanel.setSliderFadeColor(ResourceStrings.getColor(R.color.price_selector_panel_fade_color));
        View chartTraderContainer = activity.findViewById(R.id.chart_trader_container);
        m_slidingPanelRight = (FrameLayout) slidingContentRoot.findViewById(R.id.sliding_right);
        m_indicator = chartTraderContainer.findViewById(R.id.chart_trader_indicator);
        m_overlay = chartTraderContainer.findViewById(R.id.overlay);
        RoundFrameLayout chartTraderContent = (RoundFrameLayout) chartTraderContainer.findViewById(R.id.chart_trader_content);
        float cornerRadius = ResourceStrings.getDimension(R.dimen.chart_trader_corner_radius);
        chartTraderContent.setCornerRadii(cornerRadius, 0.0F, 0.0F, cornerRadius);
        m_tabs = chartTraderContainer.findViewById(R.id.chart_toolbar_tab);
        m_chartTraderBtn = slidingContentRoot.findViewById(R.id.chart_trader_btn);
        m_chartTraderBtn.setOnClickListener(v -> {
            m_slidingPanel.openPane();
            BaseUIUtil.hideKeyboard(v);
        });
        m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
    }

    /**
     * The tag must match the lookup in onCreateViewGuarded, which rewires the listener of a dialog
     * recreated after rotation.
     */
    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, manualCancelAllTimeRunnable(dialog));
        dialog.setInitialArguments();
        dialog.show(activity().getSupportFragmentManager(), "manualCancelAllTimeTag");
    }

    /**
     * The checks run in a fixed order and show at most one dialog. A blocked account gets dialog
     * 91, which does not transmit. Otherwise confirm-transmit (94), the fractions alert (164) or
     * muni compliance (138) is shown, each running m_orderTransmitTask on acceptance; with none of
     * them the task runs at once.
     */
    private void submitOrder() {
        OrderEntryDataHolder holder = dataHolder();
        OrderEditSubscription subscription = getSubscription();
        if (holder != null && subscription != null) {
            Account account = holder.getAccountModel();
            if (account != null && account.isBlocked()) {
                showDialog(91);
                return;
            }
            boolean confirmTransmit = AppServices.instance().confirmTransmit();
            // The fractions alert is skipped when closing a position. Otherwise it needs an
            // account that shows it and an eligible order whose quantity is fractional, or a
            // read-only new order. Example: a new order for 0.5 shares on such an account goes to
            // dialog 164 when confirm-transmit is off.
            boolean showFractionsAlert = !LogUtils.boolOrDefault(m_closePosition, false) && account != null
                    && account.showsFractionsAlert() && holder.isFractionsEligible()
                    && (holder.hasFractionalQuantity() || holder.isReadOnly() && holder.isNewOrder());
            if (confirmTransmit) {
                showDialog(94);
            } else if (showFractionsAlert) {
                showDialog(164);
            } else {
                MuniCompliance muniCompliance = subscription.orderRules() != null ? subscription.orderRules().muniCompliance() : null;
                if (SecType.isMuni(record()) && muniCompliance != null && StringUtils.isNotEmpty(muniCompliance.getPrompt())) {
                    showDialog(138);
                } else {
                    m_orderTransmitTask.run();
                }
            }
        }
    }

    /**
     * Clears the saving state, flips the preview flag and refreshes the preview button. On
     * opening, the preview credit/debit tags are hidden until onOrderPreviewData brings the new
     * price.
     */
    private void togglePreview() {
        OrderEntryDataHolder holder = dataHolder();
        holder.setSavingState(false);
        boolean showPreview = !holder.isPreviewShown();
        holder.setPreviewShown(showPreview);
        holder.setPreviewButton(m_previewButton);
        if (showPreview) {
            checkOrderPreviewCreditDebitLabel(true);
        }
        checkButtons();
    }

    private void updateChartSize() {
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateChartSize();
        }
    }

    /**
     * Shows text only while the preview button is visible, so it must run after checkButtons has
     * set that button: 'free' for commission-free contracts, else a 'preview to estimate' hint
     * when commission preview is a feature, and otherwise the text is hidden.
     */
    private void updateCommissionIndicator(Record record) {
        ContractInfo contractInfo = record.contractInfo();
        boolean commissionFree = contractInfo != null && contractInfo.isCommissionFree();
        boolean previewVisible = m_previewButton.getVisibility() == View.VISIBLE;
        if (previewVisible && commissionFree) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionFreeSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else if (previewVisible && Control.getInstance().features().commissionPreview()) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionPreviewSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else {
            m_commissionCostsText.setVisibility(View.GONE);
        }
    }

    private static void updateEndPadding(View view, int padding) {
        if (view != null) {
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), padding, view.getPaddingBottom());
        }
    }

    private void updateExitDialog() {
        OrderEditBase subscription = getSubscription();
        updateExitDialogAction(subscription != null ? subscription.exitAction() : null);
    }

    private void updateShowExchangesVisibilityBasedOnSharedPref() {
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            m_pricePanel.updateExchangesVisibility(appSettings.isCustom());
        } else {
            LogUtils.warn("UserPersistentStorage instance is null.");
        }
    }

    /**
     * Padding is twice the slider preview width at position 0 and zero at position 1, and it is
     * applied to the start edge of the right pane only.
     */
    private void updateStartEndPadding(float position) {
        int padding = (int) (ResourceStrings.getDimension(R.dimen.oe_slider_preview) * 2 * (1.0F - position));
        updateStartPadding(m_slidingPanelRight, padding);
    }

    private static void updateStartPadding(View view, int padding) {
        if (view != null) {
            view.setPaddingRelative(padding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    /**
     * Colours the toolbar, status bar, title and icons for the current side, with m_buyBg for 'B'
     * and m_sellRed100 for 'S'; any other side leaves the colours as they are. Returns early when
     * there is no toolbar.
     */
    private void updateToolbarColors() {
        TwsToolbar toolbar = activity().getTwsToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setColored(true);
        if (m_side == 'B') {
            toolbar.setBackgroundColor(m_buyBg);
            activity().tintStatusBar(m_buyBlueStatusTint, false);
            m_titleViewManager.setTint(m_twsToolbarTint);
            toolbar.setIconTintColors(m_twsToolbarTint);
        } else if (m_side == 'S') {
            toolbar.setBackgroundColor(m_sellRed100);
            activity().tintStatusBar(m_sellRedStatusTint, false);
            m_titleViewManager.setTint(m_twsToolbarTint);
            toolbar.setIconTintColors(m_twsToolbarTint);
        }
    }

    public ActivityState activityStateMask() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    public boolean activitySupportsWideScreen() {
        return true;
    }

    /**
     * Shows the overnight-trading ad only when dialog 201 is not suppressed, the presets carry ad
     * text, the rules support overnight trading and the switch is allowed. The ad fragment is
     * added to the parent fragment manager only when none with its tag exists, so repeated rules
     * responses do not stack ads.
     */
    @Override
    public void addOvernightTradingAdIfNeeded(View view, OrderRulesResponse response) {
        if (view != null && !ClipboardUtils.isDialogSuppressed(201) && response != null && response.presets() != null
                && StringUtils.isNotEmpty(response.presets().overnightAdText())
                && response.supportsOvernightTrading() && allowOvernightTradingSwitch()) {
            LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.OvernightTradingAdContainer);
            adContainer.setVisibility(View.VISIBLE);
            if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
                LinearLayout fragmentContainer = (LinearLayout) adContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
                getParentFragmentManager().beginTransaction()
                        .add(fragmentContainer.getId(), OvernightTradingAdFragment.newInstance(response.presets().overnightAdText()),
                                OvernightTradingAdFragment.getTAG()).commit();
            }
        }
    }

    /**
     * Recomputes the visibility of every order button. It starts from a new-order layout, in which
     * a muni order that has not been previewed shows the muni preview slider instead of transmit,
     * and overrides it for a live order in edit mode. It then applies the submitted look of the
     * sliders, hides everything for a blocked account, and hides preview when trading is allowed.
     * Afterwards it refreshes the credit/debit tags, the chart trader and the commission text.
     */
    @Override
    public void checkButtons() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        BaseUIUtil.setVisible(m_orderButtons, !holder.isEventTrader());
        BaseUIUtil.setVisible(m_eventTraderButtons, holder.isEventTrader());

        int previewVisibility;
        int transmitVisibility;
        int muniPreviewVisibility;
        if (SecType.isMuni(record()) && !holder.isMuniPreviewed()) {
            previewVisibility = View.INVISIBLE;
            muniPreviewVisibility = View.VISIBLE;
            transmitVisibility = View.GONE;
        } else {
            transmitVisibility = View.VISIBLE;
            previewVisibility = View.VISIBLE;
            muniPreviewVisibility = View.GONE;
        }

        OrderEditSubscription subscription = getSubscription();
        int modifyVisibility;
        int cancelOrderVisibility;
        int cancelSliderVisibility;
        int resetVisibility;
        if (subscription != null && isEditMode()) {
            OrderView order = subscription.order();
            // A live order can be previewed only once rules are loaded and some field or condition
            // has changed; it counts as modified when that holds and the holder is valid.
            boolean canPreview = subscription.orderRules() != null && (holder.isModified() || holder.hasModifiedConditions());
            boolean modified = holder.isValid() && canPreview;
            String status;
            boolean pending;
            if (order.hasStatus()) {
                status = (String) order.status();
                pending = order.isPending();
            } else {
                status = null;
                pending = true;
            }
            Bundle arguments = getArguments();
            boolean modifiable = OrderStatuses.isModifiable(status);
            // forceSubmit shows the modify slider even for an unchanged order that is modifiable
            // and not pending, unless the force_submit_mode argument is false. Example: such an
            // order without changes gets modify VISIBLE, reset INVISIBLE, the cancel-order button
            // VISIBLE and no cancel slider; once edited, reset becomes VISIBLE and the
            // cancel-order button GONE.
            boolean forceSubmit = modifiable && !pending && (arguments == null || arguments.getBoolean("force_submit_mode", true));
            boolean showModify = modified || forceSubmit;
            modifyVisibility = showModify ? View.VISIBLE : View.GONE;
            resetVisibility = showModify ? (modified ? View.VISIBLE : View.INVISIBLE) : View.GONE;
            cancelOrderVisibility = showModify && !modified ? View.VISIBLE : View.GONE;
            cancelSliderVisibility = !showModify && !holder.hasOrderAvailable() && OrderStatuses.isCancelable(status)
                    ? View.VISIBLE : View.GONE;
            if (modifiable && m_transmitModifySlider != null) {
                holder.setModifySlider(m_transmitModifySlider);
            }
            // While the modify or cancel slider shows, the new-order transmit and muni controls
            // give way, and preview stays visible only when the changes can be previewed.
            if (cancelSliderVisibility == View.VISIBLE || modifyVisibility == View.VISIBLE) {
                previewVisibility = canPreview ? View.VISIBLE : View.INVISIBLE;
                transmitVisibility = View.GONE;
                muniPreviewVisibility = View.GONE;
            }
            // A done order shows no transmit, preview or cancel slider; the modify, reset and
            // cancel-order values computed above are left as they are.
            if (BaseOrderEditFragment.isOrderDone(order)) {
                logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + order, true);
                previewVisibility = View.INVISIBLE;
                transmitVisibility = View.GONE;
                muniPreviewVisibility = View.GONE;
                cancelSliderVisibility = View.GONE;
            }
        } else {
            cancelOrderVisibility = View.GONE;
            cancelSliderVisibility = View.GONE;
            modifyVisibility = View.GONE;
            resetVisibility = View.GONE;
        }

        // The slider look follows the subscription's submitted flag; this call creates the
        // subscription if none exists yet.
        if (getOrCreateSubscription().isSubmitted()) {
            setSlidersSubmitted();
        } else {
            resetSliders();
        }

        Account account = holder.getAccountModel();
        if (account != null && account.isBlocked()) {
            previewVisibility = View.INVISIBLE;
            transmitVisibility = View.GONE;
            muniPreviewVisibility = View.GONE;
            resetVisibility = View.GONE;
            cancelOrderVisibility = View.GONE;
            cancelSliderVisibility = View.GONE;
            modifyVisibility = View.GONE;
        }

        // With trading allowed, the sliders are registered with the holder again and the preview
        // button is hidden, since handleSubmit then opens the preview from a slide.
        if (holder.isTradingAllowed()) {
            if (m_transmitSlider != null) {
                holder.setTransmitSlider(m_transmitSlider);
            }
            if (m_transmitModifySlider != null) {
                holder.setModifySlider(m_transmitModifySlider);
            }
            previewVisibility = View.INVISIBLE;
        }

        if (m_transmitSlider != null) {
            m_transmitSlider.setVisibility(transmitVisibility);
            // The placeholder under the sliders shows while any slider is not GONE, and it is
            // updated only when the transmit slider exists.
            BaseUIUtil.setVisible(m_placeHolder, transmitVisibility != View.GONE || modifyVisibility != View.GONE
                    || cancelSliderVisibility != View.GONE || muniPreviewVisibility != View.GONE);
        }
        if (m_previewButton != null) {
            m_previewButton.setVisibility(previewVisibility);
            holder.setPreviewButton(m_previewButton);
        }
        if (m_muniPreviewButton != null) {
            m_muniPreviewButton.setVisibility(muniPreviewVisibility);
        }
        if (m_transmitModifySlider != null) {
            m_transmitModifySlider.setVisibility(modifyVisibility);
        }
        if (m_transmitResetModificationsButton != null) {
            m_transmitResetModificationsButton.setVisibility(resetVisibility);
        }
        if (m_transmitCancelOrderButton != null) {
            m_transmitCancelOrderButton.setVisibility(cancelOrderVisibility);
        }
        if (m_cancelSlider != null) {
            m_cancelSlider.setVisibility(cancelSliderVisibility);
        }
        checkLimitPriceCreditDebitLabel();
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
        }
        updateCommissionIndicator(getRecordOrSnapshot());
    }

    @Override
    public void childNavigation(boolean childNavigation) {
        getOrCreateSubscription().setChildNavigation(childNavigation);
    }

    public void closeRightPanel() {
        if (m_slidingPanel != null) {
            m_slidingPanel.closePane();
        }
    }

    /**
     * Runs on the UI thread and re-reads the holder there; if the activity is gone by then, it
     * only warns in debug builds.
     */
    public void collapseOrderPreview() {
        if (dataHolder() != null) {
            runOnUiThread(() -> {
                if (getActivity() != null) {
                    dataHolder().setPreviewShown(false);
                    dataHolder().setPreviewButton(m_previewButton);
                    checkButtons();
                } else if (ClientIdentity.getInstance().isDebugBuild()) {
                    logger().warning(".collapseOrderPreview not executed. Activity is null");
                }
            });
        }
    }

    /**
     * Builds the page configuration menu. A trading settings or presets entry comes first when the
     * feature and the order rules allow it, followed by a separator. Switches for slide-to-submit
     * and account data are always added, and those for the post-order screen, exchange codes,
     * price chart and Ask IBot only when their features are on. Returns an empty list before the
     * holder exists.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return list;
        }
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null && Control.getInstance().features().tradingPresets()) {
            OrderRulesResponse rulesResponse = subscription.orderRules();
            if (rulesResponse != null) {
                OrderPresets presets = rulesResponse.presets();
                boolean presetsApplied = presets != null && presets.isPresetsApplied();
                Record record = record();
                if (record != null) {
                    ContractInfo contractInfo = record.contractInfo();
                    boolean noPresetGroup = presets != null && StringUtils.isEmpty(presets.presetGroup());
                    boolean hasSymbol = contractInfo != null && StringUtils.isNotEmpty(contractInfo.symbol());
                    // Example: presets applied, no preset group and a symbol present give
                    // X_TRADING_PRESETS formatted with that symbol; presets applied with a group
                    // give TRADING_PRESETS; presets not applied give TRADING_SETTINGS. The same
                    // presetsApplied flag chooses between opening the ticker preset and the main
                    // settings screen.
                    String title = presetsApplied
                            ? noPresetGroup && hasSymbol
                                    ? String.format(ResourceStrings.getString(R.string.X_TRADING_PRESETS),
                                            BaseUIUtil.formatPresetSymbol(contractInfo.symbol()))
                                    : ResourceStrings.getString(R.string.TRADING_PRESETS)
                            : ResourceStrings.getString(R.string.TRADING_SETTINGS);
                    Runnable runnable = () -> {
                        BaseActivity activity = activity();
                        if (activity != null) {
                            if (presetsApplied) {
                                TradingSettingsActivity.openSpecificTickerPreset(activity, record.conidExch(), false,
                                        getTradingSettingsRequestCode(), title);
                            } else {
                                TradingSettingsActivity.openMainScreen(activity, getTradingSettingsRequestCode(), title);
                            }
                        }
                    };
                    list.add(new PageConfigContext(title, PageConfigContext.PageConfigType.ACTION, runnable, null,
                            "EditPreset", Integer.valueOf(R.drawable.ic_trade_settings)));
                }
            }
        }
        if (!list.isEmpty()) {
            list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }
        PageConfigContext.PageConfigType type = PageConfigContext.PageConfigType.SWITCH;
        // The switch shows the inverse of basic display mode. Toggling it flips the mode and the
        // tap mode of the transmit, modify and cancel sliders; the muni preview slider is not
        // changed.
        Runnable slideToSubmitCallback = () -> {
            boolean basicMode = !PersistentConfig.instance.isBasicDisplayMode();
            PersistentConfig.instance.setBasicDisplayMode(basicMode);
            m_transmitSlider.setTapMode(basicMode);
            m_transmitModifySlider.setTapMode(basicMode);
            m_cancelSlider.setTapMode(basicMode);
        };
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.SLIDE_TO_SUBMIT_SHORT), type, slideToSubmitCallback,
                Boolean.valueOf(!PersistentConfig.instance.isBasicDisplayMode()), "SimplifiedUserInterface"));
        if (Control.getInstance().features().postOrderScreen()) {
            list.add(new PageConfigContext(ResourceStrings.getString(R.string.POST_ORDER_SCREEN), type,
                    () -> {
                        boolean show = !PersistentConfig.instance.isPostOrderStatusScreen();
                        Control.getInstance().getQuoteService().setPostOrderScreen(activity(), show);
                        PersistentConfig.instance.setPostOrderStatusScreen(show);
                    },
                    Boolean.valueOf(PersistentConfig.instance.isPostOrderStatusScreen()), true, "ShowPostOrderStatusScreen"));
        }
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null && Control.getInstance().features().exchangeCodes()) {
            // The stored flag is flipped through setAnimations(!isCustom()) and read back through
            // isCustom() for the price panel. Then setRecordListener(false) is called and the
            // subscription refreshes the exchanges.
            Runnable exchangeCodesCallback = () -> {
                if (appSettings != null) {
                    appSettings.setAnimations(!appSettings.isCustom());
                }
                m_pricePanel.setExchangesVisible(appSettings.isCustom());
                setRecordListener(false);
                getSubscription().refreshExchanges();
            };
            list.add(new PageConfigContext(ResourceStrings.getString(R.string.EXCHANGE_CODES), type, exchangeCodesCallback,
                    Boolean.valueOf(appSettings.isCustom()), "ExchangeCodes"));
        }
        // Flips the account-data setting, then has the holder and the subscription reload account
        // data; the subscription is the one captured when the menu was built.
        Runnable accountDataCallback = () -> {
            if (subscription != null) {
                PersistentConfig config = PersistentConfig.instance;
                config.setOrderEditAccountData(!config.isOrderEditAccountData());
                holder.updateAccountData();
                subscription.refreshAccountData();
            } else {
                logger().err(".configItemsList accountDataCallBack can't show account data. Subscription is null");
            }
        };
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.ACCOUNT_DATA), type, accountDataCallback,
                Boolean.valueOf(PersistentConfig.instance.isOrderEditAccountData()), "ShowAccountData"));
        if (Control.getInstance().features().priceChart()) {
            Runnable priceChartCallback = () -> {
                boolean show = !PersistentConfig.instance.isPriceChartInOe();
                PersistentConfig.instance.setPriceChartInOe(show);
                if (m_chartPriceSelectFragment != null) {
                    m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
                }
            };
            // The price-chart switch is enabled only when a chart fragment supports this order and
            // the order has no overnight support; when disabled, it carries an explanatory
            // description. Toggling only refreshes the chart fragment with the current order
            // state.
            boolean chartEnabled = m_chartPriceSelectFragment != null
                    && m_chartPriceSelectFragment.isChartTraderSupported(holder) && !holder.isOvernightSupported();
            PageConfigContext context = new PageConfigContext(ResourceStrings.getString(R.string.PRICE_CHART_TXT), type,
                    priceChartCallback, Boolean.valueOf(PersistentConfig.instance.isPriceChartInOe()), chartEnabled, "ShowPriceChart");
            if (!chartEnabled) {
                context.setDescription(ResourceStrings.getString(R.string.PRICE_CHART_DESCRIPTION));
            }
            list.add(context);
        }
        // The Ask IBot switch is left out when the holder hides it, and it is disabled for
        // overnight-supported orders.
        if (Control.getInstance().features().askIbot() && !holder.hidesAskIbot()) {
            Runnable askIbotCallback = () -> {
                boolean show = !PersistentConfig.instance.isAskIbotInOe();
                PersistentConfig.instance.setAskIbotInOe(show);
                holder.updateAskIbot();
            };
            list.add(new PageConfigContext(ResourceStrings.getString(R.string.ASK_IBOT_TXT), type, askIbotCallback,
                    Boolean.valueOf(PersistentConfig.instance.isAskIbotInOe()), !holder.isOvernightSupported(), "ShowAskIbot"));
        }
        list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        return list;
    }

    /**
     * Adds to the base flags the fields this ticket shows: exchange codes when that setting is on,
     * underlying, expiry, strike and multiplier for derivatives, bond fields once the bond panel
     * exists, and conditions when the holder has a conditions controller.
     */
    @Override
    public FieldSet createFlagHolders() {
        FieldSet allFlags = super.createFlagHolders();

        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null && appSettings.isCustom()) {
            allFlags.addAll(ExchangeFields.EXCHANGE_CODES);
        }
        if (ContractDetailsUtils.isDerivative(m_record.secType())) {
            allFlags.add(FieldIds.UNDERLYING).add(FieldIds.EXPIRY).add(FieldIds.STRIKE);
            allFlags.add(FieldIds.MULTIPLIER);
        }

        if (m_bondDetailsHeader != null) {
            allFlags.addAll(m_bondDetailsHeader.createFlagsList());
        }

        OrderEntryDataHolder holder = dataHolder();
        if (holder != null && holder.getConditionsController() != null) {
            allFlags.add(FieldIds.CONDITIONS);
        }

        return allFlags;
    }

    /**
     * The holder builds the request, with forTransmit and restoreSize passed through. The FA group
     * is set to the origin from buildOrderOrigin, and the FA method to the muni compliance value
     * when the rules carry one.
     */
    public OrderDetails createOrderRequest(boolean forTransmit, boolean restoreSize) throws InvalidDataException {
        OrderDetails request = dataHolder().buildOrderRequest(record().conidEx(), orderId(),
                m_localOrderId, m_closePosition, forTransmit, m_partitionId, restoreSize);
        request.setFaGroup(buildOrderOrigin());
        OrderRulesResponse rulesResponse = getOrCreateSubscription().orderRules();
        MuniCompliance muniCompliance = rulesResponse != null ? rulesResponse.muniCompliance() : null;
        if (muniCompliance != null) {
            request.setFaMethod(muniCompliance.getCompliance());
        }
        return request;
    }

    /**
     * Transmit variant used by transmitOrder, building the request for transmit and with the size
     * restored.
     */
    public OrderDetails createOrderRequestForTransmit() throws InvalidDataException {
        return createOrderRequest(true, true);
    }

    /**
     * Dialog 200 asks to flip overnight trading, and its message depends on whether the contract's
     * exchange has it enabled now. Yes switches to the value from the arguments unless the
     * fragment has lost its activity; No puts the switch back to the current state. Returns null
     * without contract details.
     */
    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle args) {
        ConidKey conidKey = contractDetails();
        if (conidKey != null) {
            TwsDialog dialog = new TwsDialog(getActivity(), 200, true, false);
            final boolean isEnabledOvernightTrading = conidKey.exchangeInfo().isOvernightTradingEnabled();
            dialog.setMessage(isEnabledOvernightTrading
                    ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE
                    : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
            dialog.setPositiveAction(ResourceStrings.getString(R.string.YES), () -> {
                if (getActivityIfSafe() == null) {
                    logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
                    return;
                }
                switchOvernightTrading(args.getBoolean("cylerel.act.order.overnight_trading_enable_or_disable"));
            });
            dialog.setNegativeAction(ResourceStrings.getString(R.string.NO), () -> {
                revertOvernightTradingSwitchPosition(isEnabledOvernightTrading);
            });
            return dialog;
        }
        return null;
    }

    /**
     * RoRw switch logic whose upgrade handling does the actual send. When the base logic has not
     * handled the intent, an OCA secondary order is saved locally. Any other order is marked
     * submitted and then either confirmed through dialog 11 in basic display mode or transmitted
     * at once. The intent is always reported as handled.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "OrderEditFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean handleUpgradeIntent(Activity activity, Intent intent) {
                if (super.handleUpgradeIntent(activity, intent)) {
                    return true;
                }
                if (OrderEditFragment.this.isOCASecondaryOrder()) {
                    OrderEditFragment.this.saveOCAOrder();
                } else {
                    OrderEditFragment.this.getSubscription().setSubmitted(true);
                    if (PersistentConfig.instance.isBasicDisplayMode()) {
                        OrderEditFragment.this.showDialog(11);
                    } else {
                        OrderEditFragment.this.transmitOrder();
                    }
                }
                return true;
            }
        };
    }

    /**
     * Opens the fractions ad link; without an activity a loading-failed toast is shown instead.
     */
    public void enableFracShares() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            AccountNavigator.openLink(activity, FeaturesHelper.instance().link("FRACTIONS_AD"));
        } else {
            Toast.makeText(getContext(), ResourceStrings.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Record findRecord(ContractDetailsData cd) {
        return cd.record();
    }

    /**
     * Lets the chart trader read the holder's current limit, stop, trigger or price-cap value; any
     * other line type gets null.
     */
    @Override
    public Object getCurrentPrice(ChartTraderLinePriceType type) {
        switch (type) {
            case limit:
                return dataHolder().limitPrice();
            case stop:
                return dataHolder().stopPrice();
            case trigger:
                return dataHolder().triggerPrice();
            case priceCap:
                return dataHolder().priceCap();
            default:
                return null;
        }
    }

    @Override
    public String getNameForLog() {
        return "Order edit";
    }

    /**
     * Listener on the toolbar title that flips the order side. It does nothing while the title is
     * locked (crypto, funds, live orders, after submit) or scrolled, or before the holder exists.
     */
    public View.OnClickListener getSideChangeClickListener() {
        return v -> {
            if (m_titleViewManager.isLocked()) {
                return;
            }

            ContractDetailsHolder contractHolder = m_contract != null ? m_contract.details() : null;
            if (m_titleViewManager.isScrolled()) {
                return;
            }

            OrderEntryDataHolder holder = dataHolder();
            if (holder == null) {
                return;
            }
            // Pending input is committed before the side changes.
            holder.stopEditing();

            if ((m_side == 'B') || (m_side == 'S')) {
                char newSide = (m_side == 'B') ? 'S' : 'B';
                logger().log(".onCreateViewGuarded Order edit (for " + StringUtils.valueOf(contractHolder) + "). Side changed. New side: "
                        + newSide + ". Old side: " + m_side, true);

                // Example: 'B' becomes 'S'. The new side goes into the restart intent so that a
                // restarted activity opens on it. Then the toolbar, holder, subscription, sliders
                // and title follow, the preview is closed, and order rules are requested again for
                // the new side.
                m_side = newSide;
                restartIntent().putExtra("cylerel.act.contractdetails.orderSide", newSide);

                updateToolbarColors();
                holder.setPreviewShown(false);
                holder.setOrderSide(m_side);
                getSubscription().setSide(m_side);
                holder.setTransmitSlider(m_transmitSlider);
                holder.setModifySlider(m_transmitModifySlider);
                holder.setPreviewButton(m_previewButton);
                m_titleViewManager.setSide(m_side);
                onQuantityChanged(holder.quantity());
                checkLimitPriceCreditDebitLabel();
                reRequestOrderRulesOnSideChange();
            }
        };
    }

    /**
     * Uses the invalid-settings request code only when a holder exists and is invalid; having no
     * holder counts as valid.
     */
    public int getTradingSettingsRequestCode() {
        return (dataHolder() == null || dataHolder().isValid()) ? RequestCodes.TRADING_SETTINGS : RequestCodes.TRADING_SETTINGS_INVALID;
    }

    /**
     * Removes the ad fragment and hides its container only when both a view and the fragment
     * exist.
     */
    @Override
    public void hideOvernightTradingAd() {
        Fragment fragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View view = getView();
        if (view != null && fragment != null) {
            getParentFragmentManager().beginTransaction().remove(fragment).commit();
            ((LinearLayout) view.findViewById(R.id.OvernightTradingAdContainer)).setVisibility(View.GONE);
        }
    }

    @Override
    public void initList() {
        super.initList();
        View view = findViewById(listId());
        if (view instanceof SafeListView) {
            SafeListView l = (SafeListView) view;
            l.setOwner(this);
        }
    }

    /**
     * The flags read by setAndInitDataHolder and by the view setup come from the object restored
     * here.
     */
    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        m_orderEditState = (OrderEntryFlagsState) restoreOrderEditState(savedInstanceState);
    }

    /**
     * The observer is registered only when this call created the adapter, because registering the
     * same observer twice on an Android Observable throws; such an exception is also caught and
     * logged.
     */
    @Override
    public void initOrdersList(AbstractOrderPanel orderPanel) {
        boolean hasAdapter = adapter() != null;
        super.initOrdersList(orderPanel);
        BaseAdapter adapter = adapter();
        if (adapter != null && !hasAdapter) {
            try {
                adapter.registerDataSetObserver(m_childOrdersObserver);
            } catch (Exception e) {
                logger().err(".initOrdersList", e);
            }
        }
    }

    /**
     * The sliders and preview button are handed to the holder before the base class sets up
     * new-order mode.
     */
    @Override
    public void initWithNewOrderMode() {
        OrderEntryDataHolder holder = dataHolder();
        holder.setTransmitSlider(m_transmitSlider);
        holder.setPreviewButton(m_previewButton);
        super.initWithNewOrderMode();
    }

    @Override
    public void initWithOrderEditMode() {
        super.initWithOrderEditMode();
        dataHolder().initModifySlider(m_transmitModifySlider);
    }

    /**
     * The toolbar and title follow the side before the base class applies it, and then the holder
     * gets the sliders again.
     */
    @Override
    public void initWithOrderSide(char side) {
        updateToolbarColors();

        m_titleViewManager.setSide(side);
        super.initWithOrderSide(side);
        OrderEntryDataHolder holder = dataHolder();
        holder.setTransmitSlider(m_transmitSlider);
        holder.setModifySlider(m_transmitModifySlider);
        holder.setPreviewButton(m_previewButton);
    }

    /**
     * Uses the web-app help when that feature is on, and otherwise the local bottom sheet.
     */
    public void invokeMidPriceHelpDialog() {
        if (Control.getInstance().features().midPriceHelpWebApp()) {
            getOrCreateSubscription().requestMidPriceHelp();
        } else {
            showMidPriceHelpDialog();
        }
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public String loggerName() {
        return "OrderEditFragment";
    }

    public void markPriceCapAsChangedByUser() {
        dataHolder().markPriceCapChanged();
    }

    public void notifyRootContainerIfNeeded() {
        if (getActivity() instanceof RootContainerActivity) {
            ((RootContainerActivity) getActivity()).onFragmentResumed(this);
        }
    }

    /**
     * After a change to the account list, a done order refreshes its main order display from the
     * order data.
     */
    public void onAccountsListChanged() {
        if (BaseOrderEditFragment.isOrderDone(getSubscription().order())) {
            updateMainOrderFromOrderData();
        }
    }

    /**
     * The text is applied on the UI thread; a missing holder is ignored.
     */
    @Override
    public void onClarificationValueChanged(String text) {
        runOnUiThread(() -> {
            OrderEntryDataHolder holder = dataHolder();
            if (holder != null) {
                holder.setClarification(text);
            }
        });
    }

    /**
     * Builds by id the dialogs this ticket owns. Dialog 40 comes from the chart fragment when one
     * exists, and any id left without a dialog falls through to the base class.
     */
    @Override
    public Dialog onCreateDialog(final int id, final Bundle args, final Activity dialogOwner) {
        Dialog dialog = null;
        switch (id) {
            case 25:
                dialog = AccountDialogs.createAllocationDialog(dialogOwner,
                        AllocationDataHolder.description(args.getString("cylerel.act.order.account")), () -> {
                            getSubscription().acceptAllocation();
                        });
                break;
            case 40:
                if (m_chartPriceSelectFragment != null) {
                    dialog = m_chartPriceSelectFragment.onCreateDialog(id, args, dialogOwner);
                }
                break;
            case 91:
                dialog = OrderDialogs.createBlockedAccountDialog(dialogOwner, id);
                break;
            case 94:
                dialog = OrderDialogs.createConfirmTransmitDialog(dialogOwner, m_orderTransmitTask, null, true, id);
                break;
            case 125:
                dialog = createPresetAppliedDialog();
                break;
            case 134:
                // Cancel-all dialog 134: accounts that support a manual cancel time get the time
                // dialog first, and the others cancel at once with no time.
                dialog = BaseUIUtil.createCancelAllDialog(() -> {
                    if (Account.supportsManualCancelTime(dataHolder().getAccountModel())) {
                        showManualCancelAllTimeDialog();
                    } else {
                        cancelAllInt(null);
                    }
                }, getActivity(), m_dataHolder.getAccountModel());
                break;
            case 164: {
                // Fractions alert 164: a read-only order shows the cash-quantity text from the
                // rules, and others show the fractions text. Accepting transmits; declining resets
                // the sliders and, for a read-only new order, also the quantity.
                final String cashAlert = dataHolder().isReadOnly()
                        ? ResourceStrings.getFormattedString(R.string.CASH_ALERT, getSubscription().orderRules().cashQuantityText())
                        : ResourceStrings.getString(R.string.FRACTIONS_ALERT);

                dialog = OrderDialogs.createFractionsAlertDialog(dialogOwner, m_orderTransmitTask, () -> {
                    resetSliders();
                    if (dataHolder().isReadOnly() && dataHolder().isNewOrder()) {
                        dataHolder().resetQuantity();
                    }
                }, cashAlert);
                break;
            }
            case 166: {
                // Dialog 166 confirms switching to a view with fewer options; the target view
                // comes from the arguments.
                final int switchView = args.getInt("cylerel.activity.order.entry.switch.view");
                dialog = BaseUIUtil.createConfirmationDialog(dialogOwner,
                        ResourceStrings.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS),
                        () -> {
                            OrderEntryDataHolder holder = dataHolder();
                            if (holder != null) {
                                holder.switchView(switchView);
                            }
                        }, null);
                break;
            }
            case 138:
                dialog = createMuniCompliancePromptDialog();
                break;
            case 139:
                dialog = createReopenAfterPresetChangeDialog();
                break;
            default:
                break;
        }

        return dialog == null ? super.onCreateDialog(id, args, dialogOwner) : dialog;
    }

    /**
     * Restores the two ad-shown flags; a fresh start sets both to false.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            m_sharesAdShown = savedInstanceState.getBoolean(SHARES_AD_SHOWN);
            m_cashQuantityAdShown = savedInstanceState.getBoolean(CASH_QTY_AD_SHOWN);
        } else {
            m_sharesAdShown = false;
            m_cashQuantityAdShown = false;
        }
    }

    /**
     * Inflates the ticket, runs the base view setup, resolves the side colours from theme
     * attributes, builds the price panel and binds every button and slider to the two shared
     * listeners. Optional sections inflate next. Only when the toolbar has a title view are the
     * side title, the keyboard watcher, recreated cancel dialogs and commission texts set up;
     * without it that whole block is skipped.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.order_entry, container, false);

        onBaseCreateViewGuarded(rootLayout, savedInstanceState);

        m_pricePanelHolder = (AppBarLayout) rootLayout.findViewById(R.id.appBarLayout);

        m_buyBlueStatusTint = BaseUIUtil.getAttrColor(rootLayout, R.attr.buy_blue_statusbar);
        m_sellRedStatusTint = BaseUIUtil.getAttrColor(rootLayout, R.attr.common_red_statusbar);
        m_buyBlue100 = BaseUIUtil.getAttrColor(rootLayout, R.attr.buy_blue_100);
        m_sellRed100 = BaseUIUtil.getAttrColor(rootLayout, R.attr.common_red_100);
        m_buyBg = BaseUIUtil.getAttrColor(rootLayout, R.attr.buy_blue_background);
        m_twsToolbarTint = BaseUIUtil.getAttrColor(rootLayout, R.attr.tool_icon_tint_buy_sell);

        final View pricePanel = rootLayout.findViewById(R.id.pricePanel);

        ContractDetailsHolder contractDetailsHolder = m_contract != null ? m_contract.details() : null;
        m_pricePanel = new PriceTypePanelViewModel(getActivity(), pricePanel, contractDetailsHolder, isIncompleteWithVdr());
        // Tapping the price with incomplete data and VDR requests a snapshot, and when the request
        // is accepted the panel and chart refresh; otherwise the market-data subscription flow
        // starts.
        m_pricePanel.setOnPriceClickListener(v -> {
            if (isIncompleteWithVdr()) {
                if (getSubscription().requestSnapshot()) {
                    m_pricePanel.onSnapshotRequested();
                    if (m_chartPriceSelectFragment != null) {
                        m_chartPriceSelectFragment.refreshChart();
                    }
                }
            } else {
                MarketDataSubscriptionHelper.subscribe(getActivity(), m_record);
            }
        });

        m_pricePanel.setOnLinkClickListener(v -> {
            BaseUIUtil.openUrl(v.getContext(), m_record.getLinkTarget());
        });

        final ViewGroup scrollView = (ViewGroup) rootLayout.findViewById(R.id.oe_scroll);

        AppBarScrollFlagsUpdater updatePriceViewBehavior = new AppBarScrollFlagsUpdater(pricePanel, scrollView);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(updatePriceViewBehavior);

        // After recreation, a valid order id goes into the restart intent, so a restart reopens
        // the same order.
        if (savedInstanceState != null) {
            Long orderId = orderId();
            if (orderId != null && LogUtils.isValidId(orderId.longValue())) {
                restartIntent().putExtra("cylerel.act.order.orderId", orderId);
            }
        }

        // A partition saved in the flags takes precedence over the one from the launch data; an
        // empty saved value keeps the launch value.
        String savedPartition = m_orderEditState.partitionId();
        if (StringUtils.isNotEmpty(savedPartition)) {
            m_partitionId = savedPartition;
        }

        m_creditLabel = rootLayout.findViewById(R.id.order_entry_credit_label);
        m_debitLabel = rootLayout.findViewById(R.id.order_entry_debit_label);

        m_previewCreditLabel = rootLayout.findViewById(R.id.order_preview_credit_label);
        m_previewDebitLabel = rootLayout.findViewById(R.id.order_preview_debit_label);

        m_lmtPriceEditorHolder = rootLayout.findViewById(R.id.LmtPriceEditorHolder);

        m_orderButtons = rootLayout.findViewById(R.id.OrderButtons);
        m_transmitSlider = (TwsSlider) rootLayout.findViewById(R.id.SliderTransmit);
        m_transmitModifySlider = (TwsSlider) rootLayout.findViewById(R.id.SliderTransmitModify);
        m_transmitResetModificationsButton = (FloatingActionButton) rootLayout.findViewById(R.id.ButtonResetModifications);
        BaseUIUtil.setAutomationId(m_transmitResetModificationsButton, null, "TRANSMIT_CANCEL_BTN");
        m_transmitCancelOrderButton = (FloatingActionButton) rootLayout.findViewById(R.id.ButtonTransmitCancelOrder);
        BaseUIUtil.setAutomationId(m_transmitCancelOrderButton, null, "TRANSMIT_CANCEL_ORDER_BTN");
        m_cancelSlider = (TwsSlider) rootLayout.findViewById(R.id.SliderCancel);
        m_previewButton = (FloatingActionButton) rootLayout.findViewById(R.id.ButtonPreview);
        BaseUIUtil.setAutomationId(m_previewButton, null, "PREVIEW_BTN");
        m_muniPreviewButton = (TwsSlider) rootLayout.findViewById(R.id.MuniPreviewButton);
        m_transmitSlider.setOnSubmitListener(m_sliderListener);
        m_transmitModifySlider.setOnSubmitListener(m_sliderListener);
        m_transmitResetModificationsButton.setOnClickListener(m_buttonListener);
        m_transmitCancelOrderButton.setOnClickListener(m_buttonListener);
        m_cancelSlider.setOnSubmitListener(m_sliderListener);
        m_previewButton.setOnClickListener(m_buttonListener);
        m_muniPreviewButton.setOnSubmitListener(m_sliderListener);

        // Tap mode replaces sliding in basic display mode and for OCA secondary orders; the muni
        // preview slider keeps its default.
        boolean tapMode = PersistentConfig.instance.isBasicDisplayMode() || isOCASecondaryOrder();
        m_transmitSlider.setTapMode(tapMode);
        m_transmitModifySlider.setTapMode(tapMode);
        m_cancelSlider.setTapMode(tapMode);

        m_eventTraderButtons = rootLayout.findViewById(R.id.EventTraderButtons);
        m_eventTraderOpen = (AdjustableTextView) rootLayout.findViewById(R.id.EventTraderOpen);

        m_eventTraderOpen.setOnClickListener(v -> openEventTrader());

        String forecastTraderString = ResourceStrings.getFormattedString(R.string.FORECAST_TRADER_OPEN_AB,
                FeaturesHelper.EventTrader.productName(false));
        ContractUtils.setHtmlText(m_eventTraderOpen, forecastTraderString);

        // Recurring investment ads
        m_recInvAds = rootLayout.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = (TextView) rootLayout.findViewById(R.id.recurring_investment_ads_text);
        m_recInvAds.setOnClickListener(view -> openRecurringInvestments());

        m_commissionAndCostImpactContainer = rootLayout.findViewById(R.id.commission_and_cost_impact_container);
        m_commissionCostsText = (TextView) rootLayout.findViewById(R.id.commission_costs);
        m_costImpactButton = (Button) rootLayout.findViewById(R.id.cost_impact);

        // Combo contracts get a collapsible legs section from a view stub, and updateFromRecordUi
        // fills its rows.
        if (m_contract.details().isCombo()) {
            ViewStub comboLegsStub = (ViewStub) rootLayout.findViewById(R.id.combo_legs_holder);
            if (comboLegsStub != null) {
                View legsRoot;
                comboLegsStub.setLayoutResource(R.layout.order_entry_legs);
                legsRoot = comboLegsStub.inflate();
                m_legsHeader = new BadgeSection(legsRoot, R.id.legs_description, R.id.legs_description,
                        ResourceStrings.getString(R.string.LEGS_HEADER), m_orderEditState.legsExpanded());
                m_comboLegDetails = (LinearLayout) rootLayout.findViewById(R.id.legs_description);
            }
        }
        // Performance, bond and comparable-bond sections inflate only when the record allows;
        // updateFromRecordUi tries the first two again as later records arrive.
        inflatePerformanceDetailsIfNeeded(rootLayout);
        inflateBondDetailsIfNeeded(rootLayout);
        inflateComparableBondsIfNeeded(rootLayout);

        LinearLayout titleView = (LinearLayout) activity().getTwsToolbar().getTitleView();
        if (titleView != null) {
            m_titleViewManager = new OrderStatusLabel(
                    titleView, m_pricePanelHolder, m_contract.details().productName(), R.drawable.ic_refresh_convertible);
            titleView.setOnClickListener(getSideChangeClickListener());
            SecType secType = SecType.fromCode(record().secType());
            // Side switching is locked for crypto, funds and every live order.
            if (SecType.isCrypto(secType) || SecType.isFund(secType) || isEditMode()) {
                m_titleViewManager.lock();
            }

            if ((m_side == 'B') || (m_side == 'S')) {
                m_titleViewManager.setPrefix(ResourceStrings.getString(R.string.ORDER) + " ");
            }
            m_titleViewManager.setSide(m_side);

            final View buttonsView = rootLayout.findViewById(R.id.order_edit_buttons);
            setupToIncreaseOeHeight(buttonsView, m_transmitSlider);
            final ViewGroup rootLayoutNotScrolling = (ViewGroup) rootLayout.findViewById(R.id.root_layout);
            // Buttons panel is hidden while the soft keyboard shrinks the root layout
            rootLayoutNotScrolling.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (getActivity() == null) {
                    return;
                }

                // m_initialHeight tracks the tallest height seen, taken as the keyboard-closed
                // height. Buttons show while initial <= current * 1.15: with 1000 px initial, a
                // height of 900 gives 1035 and they show, while 800 gives 920 and they hide.
                if (m_initialHeight == null || m_initialHeight < rootLayoutNotScrolling.getHeight()) {
                    m_initialHeight = rootLayoutNotScrolling.getHeight();
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight, true);
                }
                int currentHeight = rootLayoutNotScrolling.getHeight();
                boolean showBtns = m_initialHeight <= (currentHeight * 1.15);

                if (LogUtils.isExtLogEnabled()) {
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight + "; rootLayoutHeight=" + currentHeight
                            + " -> showButtonsPanel=" + showBtns, true);
                }

                if (showBtns) {
                    if (chartTraderShown()) {
                        updateChartSize();
                    }
                    // Showing is posted so it happens after the current layout pass; the chart
                    // button is hidden whenever the buttons show and the chart trader is on.
                    buttonsView.post(() -> {
                        BaseUIUtil.setVisible(buttonsView, showBtns);
                        if (chartTraderShown()) {
                            BaseUIUtil.setVisible(m_chartTraderBtn, !showBtns);
                        }
                    });
                    m_keyboardUp = false;
                } else {
                    logger().debug(".onCreateViewGuarded Keyboard up - don't show the submit slider");
                    BaseUIUtil.setVisible(buttonsView, showBtns);
                    // With the keyboard up, the chart button appears only when the focused view
                    // carries the chart-trader-capable tag.
                    if (chartTraderShown()) {
                        View focusedView = getActivity().getCurrentFocus();
                        BaseUIUtil.setVisible(m_chartTraderBtn, focusedView != null
                                && ResourceStrings.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(focusedView.getTag()));
                    }

                    // The app bar collapses once per keyboard appearance; m_keyboardUp is cleared
                    // when the buttons show again.
                    if (activity().getCurrentFocus() != null && !m_keyboardUp) {
                        m_pricePanelHolder.setExpanded(false);
                        m_keyboardUp = true;
                    }
                    if (chartTraderShown()) {
                        updateChartSize();
                    } else {
                        BaseUIUtil.setVisible(m_chartTraderBtn, false);
                    }
                }
            });
            setWatermark();
            FragmentManager fm = activity().getSupportFragmentManager();
            // Cancel-time dialogs recreated by the fragment manager are found by tag and given
            // their listeners again.
            ManualCancelTimeDialog existingDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelTimeTag");
            if (existingDialog != null) {
                new OrderCancelAction(this).attachDialog(existingDialog);
            }
            ManualCancelTimeDialog manualCancelAllDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelAllTimeTag");
            if (manualCancelAllDialog != null) {
                setCancelTimeDialogListener(manualCancelAllDialog, manualCancelAllTimeRunnable(manualCancelAllDialog));
            }

            String free = ResourceStrings.getString(R.string.COMMISSION_COSTS);
            // In the 'free' text, the label part is in the secondary text colour and everything
            // from the label's end, the space included, is bold. The preview text below colours
            // the part after the label with the accent colour.
            m_commissionFreeSpannable = new SpannableString(free + " " + ResourceStrings.getString(R.string.FREE));
            // Set commission/costs font color to secondary text
            m_commissionFreeSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(getContext(), R.attr.secondary_text)),
                    0, free.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set free font style to bold
            m_commissionFreeSpannable.setSpan(new StyleSpan(Typeface.BOLD), free.length(), m_commissionFreeSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            m_commissionPreviewSpannable = new SpannableString(free + " " + ResourceStrings.getString(R.string.PREVIEW_TO_ESTIMATE));
            // Set preview text font color to theme dependent color
            m_commissionPreviewSpannable
                    .setSpan(new ForegroundColorSpan(BaseUIUtil.getAccentColor(getContext())), free.length(),
                            m_commissionPreviewSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Post-trade links are fetched ahead of time when that feature is on, and the
            // overnight ad is shown now if rules already exist.
            if (Control.getInstance().features().postTradeLinks()) {
                postTradeLinksRequest();
            }

            final OrderEditBase subscription = getSubscription();
            if (subscription != null) {
                addOvernightTradingAdIfNeeded(rootLayout, subscription.orderRules());
            }
        }

        return rootLayout;
    }

    /**
     * Releases the clarification logic that onViewCreatedGuarded created.
     */
    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (m_contractClarificationLogic != null) {
            m_contractClarificationLogic.destroy();
        }
    }

    /**
     * Listeners are cleared and sliders released before the base view teardown; the null check on
     * the transmit slider covers all four, since onCreateViewGuarded binds them together.
     */
    @Override
    public void onDestroyViewGuarded() {
        if (m_pricePanel != null) {
            m_pricePanel.setOnPriceClickListener(null);
            m_pricePanel.setOnLinkClickListener(null);
        }

        if (m_transmitSlider != null) {
            m_transmitSlider.release();
            m_transmitModifySlider.release();
            m_cancelSlider.release();
            m_muniPreviewButton.release();
        }
        super.onDestroyViewGuarded();
    }

    /**
     * A done order keeps no action controls; the preview button stays in the layout as INVISIBLE.
     */
    @Override
    public void onOrderDone(String doneMessage) {
        logger().log(".onOrderDone hiding transmitSlider. checkOrderIsDone orderDone, " + doneMessage, true);
        m_transmitSlider.setVisibility(View.GONE);
        m_previewButton.setVisibility(View.INVISIBLE);
        m_muniPreviewButton.setVisibility(View.GONE);
        m_cancelSlider.setVisibility(View.GONE);
    }

    /**
     * Stores the preview together with the request that produced it, then shows the preview's
     * credit/debit tag.
     */
    public void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData previewData) {
        OrderEditBase subscription = getSubscription();
        dataHolder().setPreviewData(previewData, subscription != null ? subscription.previewRequest() : null);
        checkOrderPreviewCreditDebitLabel(false);
    }

    /**
     * With the post-order screen enabled, the ticket is replaced by the post-trade screen.
     * Otherwise it turns in place into a view of the transmitted order: title locked, ad removed,
     * saved order cleared, editing locked, new id stored, sliders switched to cancel state, holder
     * reset and, for an order with a record, loaded again. Child orders show when the subscription
     * has a table for the new id.
     */
    @Override
    public void onOrderSubmitted(Long submittedOrderId) {
        final FragmentActivity activity = (FragmentActivity) getActivityIfSafe();
        if (activity == null) {
            logger().err(".onOrderSubmitted ignored: activity is missing or dead");
            return;
        }
        if (Control.getInstance().features().postOrderScreen() && PersistentConfig.instance.isPostOrderStatusScreen()) {
            startPostTrade(submittedOrderId);
        } else {
            m_titleViewManager.lock();
            hideOvernightTradingAd();
            OrderEditSubscription subscription = getSubscription();
            m_orderEditState.setSavedOrder(null);

            OrderEntryDataHolder holder = dataHolder();
            holder.lockEditing();
            // Only an order adapter that has a status switches the filter off and applies the
            // order-type filter.
            if (subscription.order().hasStatus() && subscription.order() instanceof OrderView.OrderViewAdapter) {
                holder.setFilterEnabled(false);
                setOrderTypeFilterIfNeeded(subscription.order(), true);
            }

            // The id is stored before checkTransmitCancelSlider, which logs it and sets up the
            // cancel state for it.
            orderId(submittedOrderId);
            checkTransmitCancelSlider();
            holder.reset2();

            if (isOrderEditModeWithRecord()) {
                holder.loadOrder(subscription.order());
            }

            checkButtons();

            AccountDialogs.notifyOrderSubmitted(activity, holder.getAccountModel());

            ChildOrdersTable childOrderTable = subscription.getChildOrdersTable(submittedOrderId);
            if (childOrderTable != null) {
                initOrdersList(childOrderTable);
                subscription.reloadFragment(this);
            }
        }
    }

    /**
     * A preview shown before recreation is reopened once and the flag is cleared, so later resumes
     * do not reopen it. A missing control type defaults to NOT_MODIFIED.
     */
    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();

        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }

        if (m_orderEditState.previewShown()) {
            holder.setPreviewShown(true);
            m_orderEditState.setPreviewShown(false);
        }
        BaseOrderEntryDataHolder.ControlType controlType = m_orderEditState.controlType();
        holder.setControlType(controlType == null ? BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED : controlType);
        holder.updateUi();
    }

    /**
     * Chart dialogs are refreshed each time they show, and dialog 20 gets the current exit action;
     * true means the dialog was handled here.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (dialog instanceof ChartDialog) {
            ((ChartDialog) dialog).refresh();
            return true;
        }
        if (id == 20) {
            updateExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Sends the quantity to the performance panel as a whole number, negative for a sell. Example:
     * 10.7 on side 'S' becomes -10, since intValue truncates before the sign change. Nothing
     * happens without the panel or a quantity.
     */
    public void onQuantityChanged(Double orderSize) {
        if (m_performanceDetailsWebappFragment != null) {
            PerformanceDetailsSubscription subscription = (PerformanceDetailsSubscription) m_performanceDetailsWebappFragment.getSubscription();
            if (subscription != null && orderSize != null) {
                subscription.setQuantity(side() == 'S' ? orderSize.intValue() * -1 : orderSize.intValue());
            }
        }
    }

    /**
     * Without a holder, the method returns before the base resume runs. For live orders the title
     * is locked, the sliders switch to cancel state, and the modify slider is set up after layout
     * via post. The holder is then refreshed from the order, the buttons are recomputed, the
     * listeners attached, and the bonds and snapshot UI updated.
     */
    @Override
    public void onResumeGuarded() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        super.onResumeGuarded();
        if (isEditMode()) {
            m_titleViewManager.lock();
            checkTransmitCancelSlider();
            m_transmitModifySlider.post(() -> holder.initModifySlider(m_transmitModifySlider));
        }
        OrderEditSubscription subscription = getSubscription();
        if (isOrderEditModeWithRecord() && subscription.order() instanceof OrderView.OrderViewAdapter) {
            holder.updateFromOrder(subscription.order());
            checkOrderIsDone();
            setOrderTypeFilterIfNeeded(subscription.order(), true);
        }
        holder.updateChildOrders();
        holder.updateControls();
        // Editable when a new order has its rules, or when a live order has a record; the && binds
        // before the ||.
        holder.setEditable(!isEditMode() && subscription.orderRules() != null || isOrderEditModeWithRecord());
        holder.refreshAccounts();
        holder.refreshQuantity();
        checkButtons();
        holder.refreshPresets();
        setRecordListener(true);
        setSnapshotListenerIfNeeded();
        if (subscription.orderRules() != null && m_comparableBondsHeader != null) {
            m_comparableBondsHeader.populateBonds(subscription.orderRules().muniCompliance(), m_side);
        }
        updateSnapshotButton();
        updateShowExchangesVisibilityBasedOnSharedPref();
    }

    /**
     * Copies the current UI flags of the holder and the sections into m_orderEditState and stores
     * it as one parcelable next to the two ad flags. The holder's saving flag is set first, and
     * togglePreview clears it again.
     */
    @Override
    public void onSaveInstanceGuarded(final Bundle outState) {
        OrderEntryDataHolder holder = dataHolder();
        holder.setSavingState(true);
        onBaseSaveInstanceGuarded(outState);
        saveOrderDataDirtyFlags();

        m_orderEditState.setExitStrategyExpanded(holder.exitStrategyExpanded());
        m_orderEditState.setAdvancedExpanded(holder.advancedExpanded());
        m_orderEditState.setAttachedOrdersExpanded(holder.attachedOrdersExpanded());
        m_orderEditState.setPreviewShown(holder.isPreviewShown());
        OrderConditionsController condController = holder.getConditionsController();
        m_orderEditState.setConditionsVisible(condController != null && condController.isAddEditVisible());
        m_orderEditState.setLegsExpanded(m_legsHeader != null && m_legsHeader.isExpanded());
        m_orderEditState.setPerformanceDetailsExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.isExpanded());
        m_orderEditState.setBondDetailsExpanded(m_bondDetailsHeader != null && m_bondDetailsHeader.isExpanded());
        m_orderEditState.setComparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.isExpanded());
        m_orderEditState.setSide(m_side);
        m_orderEditState.setPartitionId(m_partitionId);
        m_orderEditState.setReadOnly(holder.isReadOnly());
        m_orderEditState.setControlType(holder.getControlType());

        m_orderEditState.setChartTraderShown(chartTraderShown());
        m_orderEditState.setFractionalSharesMode(holder.fractionalSharesMode());

        outState.putParcelable("cylerel.act.order.edit_state", m_orderEditState);

        outState.putBoolean(SHARES_AD_SHOWN, m_sharesAdShown);
        outState.putBoolean(CASH_QTY_AD_SHOWN, m_cashQuantityAdShown);
    }

    /**
     * The slide listener is attached only between onStart and onStop, so pane callbacks never
     * reach a stopped fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (m_slidingPanel != null) {
            m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_slidingPanel != null) {
            m_slidingPanel.setPanelSlideListener(null);
        }
    }

    /**
     * The order of setup matters: the holder exists before the record listener and the
     * subscription, the orders list needs the subscription's table, and the chart trader is set up
     * before showChartTrader reads its views. A fresh start closes the right pane, while after
     * recreation the pane keeps its state.
     */
    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(v, savedInstanceState);

        setAndInitDataHolder(new OrderEntryDataHolder(new OrderEditProvider(this)));
        setRecordListener(true);

        OrderEditSubscription subscription = getOrCreateSubscription();
        subscription.setSameRecord(getArguments().getBoolean("cylerel.activity.orders.sameRecord", false));

        initOrders();

        ChildOrdersTable ordersTable = subscription.ordersTable();
        if (ordersTable != null) {
            initOrdersList(ordersTable);
        }
        updateOrdersTableHeight();

        setupChartTrader();

        showChartTrader(Control.getInstance().features().priceChart() && PersistentConfig.instance.isPriceChartInOe());
        if (m_slidingPanel != null && savedInstanceState == null) {
            closeRightPanel();
        }

        subscription.initialize(SecType.fromCode(record().secType()), !isEditMode(), m_closePosition);

        m_contractClarificationLogic = new ContractClarificationLogic(v, -1, false, true, this);

        new ActivityTitleHelper().attach(this, v.findViewById(R.id.root_layout));
    }

    /**
     * Opens the ticket for the given order record through the RoRw switch logic; when the activity
     * is gone, only an error is logged.
     */
    @Override
    public void openOrderEditActivity(final OrderRecord2 record, Double size) {
        final FragmentActivity activity = (FragmentActivity) getActivityIfSafe();
        if (activity != null) {
            Intent i = BaseOrderEditFragment.getStartIntent(activity, record, Boolean.TRUE, size);
            roRwSwitchLogic().launchIntent(i);
        } else {
            logger().err(".openOrderEditActivity: failed due none-safe state");
        }
    }

    public void openTradingSettingsActivity(boolean selectSpecificTicker) {
        TradingSettingsActivity.openSpecificTickerPreset(activity(), record().conidExch(), selectSpecificTicker, getTradingSettingsRequestCode());
    }

    public void openTradingSettingsOnDecisionMakerPage() {
        TradingSettingsActivity.openDecisionMaker(activity(), getTradingSettingsRequestCode());
    }

    /**
     * Both ibalgo updates are applied on the UI thread.
     */
    @Override
    public void processIbalgoConfig() {
        runOnUiThread(() -> {
            dataHolder().processIbalgoConfig();
        });
    }

    @Override
    public void processIbalgoParameters() {
        runOnUiThread(() -> {
            dataHolder().processIbalgoParameters();
        });
    }

    /**
     * Attached-order rules are applied directly and may show a presets error. Other rules go to
     * the UI thread, where the combo flag is filled in when missing, the rules are applied, and
     * defaults and duplicate data are taken over. Exit-strategy prices from the arguments are
     * applied, editability and buttons updated, and dominant prices applied before the ad and cost
     * button show. An OCA secondary edit with saved data but no order data restores that data.
     */
    @Override
    public void processOrderRules(OrderRulesResponse response, char side) {
        if (getActivityIfSafe() == null) {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }
        OrderRulesType type = response.type();
        if (OrderRulesType.secondary(type)) {
            logger().log(".processOrderRules Processing secondary order rules!" + type, true);
        }
        OrderEntryDataHolder holder = dataHolder();
        if (OrderRulesType.attached(type)) {
            holder.applyAttachedOrderRules(response);
            holder.updateControls();
            showPresetsErrorMessageIfNeeded(response.presets());
        } else {
            if (!response.comboInfo().isInitialized()) {
                response.comboInfo().setBag(isBag());
            }
            runOnUiThread(() -> {
                if (getActivity() != null) {
                    OrderView order = getSubscription().order();
                    if (order.hasStatus() && order instanceof OrderView.OrderViewAdapter) {
                        setOrderTypeFilterIfNeeded(order, false);
                    }
                    holder.applyOrderRules(response, side);
                    updateFromDefaultData(type);
                    Intent intent = new Intent();
                    intent.putExtras(getArguments());
                    // Double.MAX_VALUE marks a price the arguments do not carry; the holder gets
                    // both prices as soon as either one is set.
                    Double profitTakerPrice = intent.getDoubleExtra("cylerel.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                    Double stopLossPrice = intent.getDoubleExtra("cylerel.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                    if (!control.PriceRules.isUnset(profitTakerPrice) || !control.PriceRules.isUnset(stopLossPrice)) {
                        holder.setExitStrategyPrices(profitTakerPrice, stopLossPrice);
                    }
                    holder.updateControls();
                    holder.updateDefaults();
                    holder.setEditable(!isEditMode() || isOrderEditModeWithRecord());
                    // a new order's rows show once its rules came (a live order's once it loaded: m_mainOrderUpdater)
                    if (!isEditMode()) {
                        holder.setVisible(true);
                    }
                    checkButtons();
                    applyInitialDominantPriceIfNeeded();
                    applyDominantPriceIfNeeded();
                    addOvernightTradingAdIfNeeded(getView(), response);
                    addCostImpactButtonIfNeeded(response);
                    if (isOCASecondaryOrderEdit() && m_ocaSavedOrderData != null && m_orderData == null) {
                        updateFromSavedState(m_ocaSavedOrderData);
                    }
                } else if (ClientIdentity.getInstance().isDebugBuild()) {
                    LogUtils.log(".processOrderRules not executed. Activity is null", false);
                }
            });
        }
        // Comparable bonds use the rules stored in the subscription and the current side, not the
        // response argument.
        if (m_comparableBondsHeader != null && getSubscription().orderRules() != null) {
            m_comparableBondsHeader.populateBonds(getSubscription().orderRules().muniCompliance(), m_side);
        }
    }

    /**
     * Bonds and funds request full order rules for the new side; other types request secondary
     * rules with ORDER_TYPE_CHANGE.
     */
    public void reRequestOrderRulesOnSideChange() {
        SecType secType = SecType.fromCode(record().secType());
        if ((SecType.BOND != secType) && (SecType.FUND != secType)) {
            requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE, true);
        } else {
            getOrCreateSubscription().requestOrderRules(m_record, m_side, OrderRulesType.SIDE_CHANGE);
        }
    }

    /**
     * Requests a clarification only when the record has a clarification symbol and an order type
     * is chosen; side, quantity, contract and price are sent with it.
     */
    public void requestClarification() {
        String clarificationSymbol = getRecordOrSnapshot().clarificationSymbol();
        if (StringUtils.isNotEmpty(clarificationSymbol) && !OrderTypeToken.isEmpty(dataHolder().getOrderTypeOrDefault())) {
            m_contractClarificationLogic.requestClarification(clarificationSymbol, ContractClarificationOrigin.ORDER,
                    OrderSide.fromChar(side()), dataHolder().quantityValue(), record().conidExchange(), dataHolder().priceValue());
        }
    }

    public boolean requestSnapshot() {
        return getSubscription().requestSnapshot();
    }

    /**
     * Runs on the UI thread and only while an activity is attached, like setSlidersSubmitted; the
     * muni preview slider is neither reset nor marked by either.
     */
    @Override
    public void resetSliders() {
        runOnUiThread(() -> {
            if (activity() != null) {
                m_cancelSlider.reset();
                m_transmitModifySlider.reset();
                m_transmitSlider.reset();
            } else if (ClientIdentity.getInstance().isDebugBuild()) {
                logger().warning(".resetSliders not executed. Activity is null");
            }
        });
    }

    /**
     * Each new argument bundle is checked for a dominant price. While no holder exists this does
     * nothing, and processOrderRules picks the price up later.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        applyDominantPriceIfNeeded();
    }

    /**
     * Applied on the UI thread and skipped, with a debug warning, when the holder or activity is
     * missing.
     */
    public void setBuyingPowerAvailableFunds(final BuyingPowerSummary model) {
        runOnUiThread(() -> {
            OrderEntryDataHolder holder = dataHolder();
            if (holder == null || getActivity() == null) {
                if (ClientIdentity.getInstance().isDebugBuild()) {
                    logger().warning(".setBuyingPowerAvailableFunds not executed. Activity is null");
                }
                return;
            }
            holder.setBuyingPower(model);
        });
    }

    public void setFundsOnHold(String fundsOnHold, final AccountInfo accountInfo) {
        runOnUiThread(() -> {
            if (dataHolder() == null || getActivity() == null) {
                if (ClientIdentity.getInstance().isDebugBuild()) {
                    logger().warning(".setFundsOnHold not executed. Activity is null");
                }
                return;
            }
            dataHolder().setFundsOnHold(fundsOnHold, accountInfo);
        });
    }

    public void setMessageState(String messageState) {
        getSubscription().setMessageState(messageState);
    }

    public void setOrderSize(double orderSize) {
        OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.setOrderSize(orderSize);
        }
    }

    /**
     * The chart trader writes a price line into the holder; only limit changes are reported to
     * telemetry, as touched by the chart trader.
     */
    @Override
    public void setPrice(ChartTraderLinePriceType type, double price) {
        switch (type) {
            case limit:
                getSubscription().onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy.Charttrader);
                dataHolder().setLimitPrice(price);
                break;
            case stop:
                dataHolder().setStopPrice(price);
                break;
            case trigger:
                dataHolder().setTriggerPrice(price);
                break;
            case priceCap:
                dataHolder().setPriceCap(price);
                break;
            default:
                break;
        }
    }

    public void setPricePanelVisibility(boolean visible) {
        if (m_pricePanel != null) {
            m_pricePanel.setPanelVisible(visible);
        }
    }

    public void setSlidersSubmitted() {
        runOnUiThread(() -> {
            if (activity() != null) {
                m_cancelSlider.setSubmitted();
                m_transmitModifySlider.setSubmitted();
                m_transmitSlider.setSubmitted();
            } else if (ClientIdentity.getInstance().isDebugBuild()) {
                logger().warning(".setSlidersSubmitted not executed. Activity is null");
            }
        });
    }

    /**
     * Changes the chart pane's visibility only when the value differs. The new value is stored and
     * applied in a posted block, so calls made before layout collapse into the latest one.
     * Example: show(true) then show(false) queue two blocks; the first applies false and clears
     * the request, and the second finds null and returns.
     */
    public void showChartTrader(boolean show) {
        if (getActivityIfSafe() == null) {
            logger().err(".showChartTrader ignored: activity is missing or dead");
            return;
        }
        if (m_slidingPanelRight != null && (m_chartTraderShown == null || m_chartTraderShown.booleanValue() != show)) {
            m_requestedShowChartTrader = show;
            m_slidingPanelRight.post(() -> {
                final BaseActivity activity = activity();
                if (activity == null) {
                    return;
                }
                if (m_requestedShowChartTrader == null) {
                    return;
                }

                deleteAlpha();

                BaseUIUtil.setVisible(m_slidingPanelRight, m_requestedShowChartTrader);
                if (m_requestedShowChartTrader) {
                    // For a shown pane, the start padding follows the pane's open state; for a
                    // hidden pane, the background is reset.
                    updateStartEndPadding(m_slidingPanel.isOpen() ? 0.0F : 1.0F);
                } else {
                    m_slidingPanel.setBackgroundColor(ThemeColors.background);
                }

                // While the pane is shown, the toolbar, root layout and placeholder get an end
                // margin equal to the slider preview width; otherwise the margin is zero.
                int sliderMargin = m_requestedShowChartTrader ? (int) ResourceStrings.getDimension(R.dimen.oe_slider_preview) : 0;

                updateEndPadding(activity.getTwsToolbar(), sliderMargin);
                updateEndPadding(findViewById(R.id.root_layout), sliderMargin);

                final View transparentPlaceholder = m_slidingPanel.findViewById(R.id.transparent_placeholder);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) transparentPlaceholder.getLayoutParams();
                marginLayoutParams.setMarginEnd(sliderMargin);
                transparentPlaceholder.setLayoutParams(marginLayoutParams);

                if (m_chartPriceSelectFragment != null) {
                    if (m_requestedShowChartTrader) {
                        m_chartPriceSelectFragment.updateSnapshotButton();
                    } else {
                        m_chartPriceSelectFragment.hideChartSettingsDialog();
                    }
                }

                m_chartTraderShown = m_requestedShowChartTrader;
                m_requestedShowChartTrader = null;

                applyAlpha(m_slidingPanel.isOpen() ? 0.0F : 1.0F);
            });
        }
    }

    /**
     * Reuses a bottom sheet already registered under the tag and shows it only when it is not yet
     * added.
     */
    public void showFractionalSharesHelpDialog() {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(FRAC_SHARES_HELP_TAG);
        FracSharesHelpBottomSheet dialog = fragment != null ? (FracSharesHelpBottomSheet) fragment : new FracSharesHelpBottomSheet();
        if (!dialog.isAdded()) {
            dialog.show(activity().getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
        }
    }

    public void showManualOrderTimeWarningDialog(Account account) {
        getOrCreateSubscription().showManualOrderTimeWarning(account);
    }

    /**
     * Posted to the platform handler. The arguments (contract, side, whether the order is new) are
     * built when the post runs, and the sheet shows only when the activity is available and the
     * sheet is not already added.
     */
    public void showMidPriceHelpDialog() {
        BaseTwsPlatform.post(() -> {
            Bundle args = new Bundle();
            args.putParcelable("cylerel.contractdetails.data", m_contract);
            args.putChar("cylerel.act.contractdetails.orderSide", m_side);
            args.putBoolean("cylerel.activity.order.midprice.is.new.order", dataHolder() != null && dataHolder().isNewOrder());

            FragmentActivity fragmentActivity = (FragmentActivity) getActivityIfSafe();
            if (fragmentActivity == null) {
                return;
            }

            Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentByTag(MIDPRICE_HELP_TAG);
            MidPriceHelpBottomSheet midPriceHelpBottomSheet = fragment != null ? (MidPriceHelpBottomSheet) fragment : new MidPriceHelpBottomSheet();
            if (!midPriceHelpBottomSheet.isAdded()) {
                midPriceHelpBottomSheet.setArguments(args);
                midPriceHelpBottomSheet.show(fragmentActivity.getSupportFragmentManager(), MIDPRICE_HELP_TAG);
            }
        });
    }

    /**
     * With delayed data a tooltip is shown on the preset error view; otherwise dialog 125 is
     * shown.
     */
    public void showPresetInfo() {
        if (isDataDelayed()) {
            final Tooltip tooltip = TooltipFactory.getInstance().createTooltip(getContext(), TooltipType.PRESET_ERROR_HELP,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            final View anchor = findViewById(R.id.preset_applied_error);
            activity().showTooltip(tooltip, anchor);
        } else {
            showDialog(125);
        }
    }

    public TransparentSlidingPaneLayout slidingPanel() {
        return m_slidingPanel;
    }

    public void startSearch() {
        invokeFullSearch();
    }

    /**
     * Makes the ticket and the chart fragment share one ChartPriceSelectSubscription. The first
     * time, the ticket adopts the chart fragment's subscription; after that, the chart fragment is
     * given the stored one.
     */
    public void syncChartPriceSelectSubscription(ChartPriceSelectFragment chartPriceSelectFragment) {
        OrderEditSubscription orderSubscription = getOrCreateSubscription();
        ChartPriceSelectSubscription chartPreviewSubscription = orderSubscription.getPreview();
        if (chartPreviewSubscription == null) {
            orderSubscription.setPreview((ChartPriceSelectSubscription) chartPriceSelectFragment.getSubscription());
        } else {
            chartPriceSelectFragment.setSubscription(chartPreviewSubscription);
        }
    }

    public void syncPageConfigMenu() {
        BaseActivity activity = activity();
        if (activity != null) {
            activity.baseLogic().updatePageConfigMenu();
        }
    }

    /**
     * Final send: the subscription prepares and transmits the request built for transmit, and
     * invalid data is shown as an error. When logged out, the submitted flag is cleared so the
     * sliders can be used again.
     */
    @Override
    public void transmitOrder() {
        OrderEditSubscription subscription = getSubscription();
        if (subscription == null) {
            logger().warning(".transmitOrder failed, no subscription found");
            return;
        }

        if (Control.getInstance().isLoggedIn()) {
            subscription.prepareTransmit();
            try {
                subscription.transmit(createOrderRequestForTransmit());
            } catch (InvalidDataException e) {
                subscription.errorHandler().showError(e.getMessage());
            }
        } else {
            subscription.setSubmitted(false);
        }
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    public void updateFractionsAd() {
        runOnUiThread(() -> {
            if (getActivity() != null) {
                dataHolder().updateFractionsAd();
            } else if (ClientIdentity.getInstance().isDebugBuild()) {
                logger().warning(".updateFractionsAd not executed. Activity is null");
            }
        });
    }

    /**
     * Order data passed in for duplication is applied once after the defaults and then removed
     * from the arguments, so later rule updates do not apply it again.
     */
    @Override
    public void updateFromDefaultData(OrderRulesType orderRulesType) {
        super.updateFromDefaultData(orderRulesType);
        Bundle ai = getArguments();
        if (ai != null && ai.containsKey("cylerel.activity.order.data.duplicate")) {
            OrderDataParcelable duplicate = (OrderDataParcelable) ai.getParcelable("cylerel.activity.order.data.duplicate");
            dataHolder().applyOrderData(duplicate);
            ai.remove("cylerel.activity.order.data.duplicate");
        }
    }

    /**
     * For a snapshot-only record, the price panel is switched to snapshot mode, and when it
     * switches, the subscription and chart follow. When it does not switch and the record is the
     * current one, the UI update is skipped. Otherwise the commission text, the record UI and the
     * holder's UI are refreshed.
     */
    @Override
    public void updateFromRecordImpl(Record record) {
        super.updateFromRecordImpl(record);
        if (getActivity() != null) {
            if (AccountUtils.isSnapshotOnly(record.marketDataStatus())) {
                if (m_pricePanel != null && m_pricePanel.enableSnapshotMode(true)) {
                    setSnapshotListenerIfNeeded();
                    getSubscription().switchToSnapshot();
                    if (m_chartPriceSelectFragment != null) {
                        m_chartPriceSelectFragment.switchToSnapshotMode();
                    }
                } else if (record == record()) {
                    return;
                }
            }
            updateCommissionIndicator(record);
            updateFromRecordUi(record);
            if (dataHolder() != null) {
                dataHolder().updateUi();
            }
        } else if (ClientIdentity.getInstance().isDebugBuild()) {
            logger().warning(".updateFromRecordImpl not executed. Activity is null");
        }
    }

    /**
     * Updates everything derived from a record: price panel, legs, title, lazily inflated
     * sections, recently visited, chart and ads, and finally the buttons.
     */
    public void updateFromRecordUi(Record rec) {
        if (m_pricePanel != null) {
            m_pricePanel.updateFromRecord(rec);
        }

        // Legs come from the fragment's current record, not the argument, adjusted for the side.
        // The rows are rebuilt only when that text changed, and the badge shows only when at least
        // one leg was parsed.
        String legsDescription = record().comboLegs();
        if (m_comboLegDetails != null) {
            if (StringUtils.isNotEmpty(legsDescription)) {
                m_comboLegDetails.setVisibility(View.VISIBLE);
                m_legsHeader.setShown(true);
                String sideLegsDescription = ComboUtils.adjustLegsDescription(legsDescription, m_side);
                if (!StringUtils.areEqual(m_lastLegsDescription, sideLegsDescription)) {
                    m_lastLegsDescription = sideLegsDescription;
                    List legs = ComboLegsSection.parseLegs(sideLegsDescription);
                    int legsNumber = legs.size();
                    if (legsNumber > 0) {
                        m_legsHeader.showBadge(legsNumber);
                        ComboLegsSection.populateLegs(m_comboLegDetails, legs, m_buyBlue100, m_sellRed100);
                    }
                }
            } else {
                m_comboLegDetails.setVisibility(View.GONE);
                m_legsHeader.setShown(false);
            }
        }
        if (m_titleViewManager != null) {
            String title = ContractDetailsHolder.title(rec);
            if (StringUtils.isNotEmpty(title)) {
                m_titleViewManager.setValueText(title);
            }
        }
        ViewGroup rootLayout = (ViewGroup) rootView();

        if (m_bondDetailsHeader != null) {
            m_bondDetailsHeader.updateBondData(rec);
        } else if (rootLayout != null) {
            inflateBondDetailsIfNeeded(rootLayout);
        }
        if (rootLayout != null) {
            inflatePerformanceDetailsIfNeeded(rootLayout);
        }
        updateRecentlyVisited(rec);

        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateFromRecord(rec);
        }
        updateRecurringInvestmentAds(rec);
        checkButtons();
    }

    /**
     * Applies the saved fractional-shares mode again after the base class restores the order data.
     */
    @Override
    public void updateFromSavedState(OrderDataParcelable updSavedOrderData) {
        super.updateFromSavedState(updSavedOrderData);
        dataHolder().setFractionalSharesMode(m_orderEditState.fractionalSharesMode());
    }

    /** The order request failed (its subscription shows the reason): the ticket's buttons are brought back. */
    @Override
    public void orderRequestFailed(String reason) {
        logger().err(".orderRequestFailed: " + reason);
        checkButtons();
    }

    /**
     * The recurring-investment banner shows the record's display symbol in an HTML message when
     * showRecurringInvestmentAds allows it, and is hidden otherwise.
     */
    @Override
    public void updateRecurringInvestmentAds(Record record) {
        if (showRecurringInvestmentAds(record)) {
            m_recInvAdsText.setText(Html.fromHtml(ResourceStrings.getFormattedString(R.string.RI_ORDER_ADS_3, record.displaySymbol()),
                    Html.FROM_HTML_MODE_LEGACY));
            m_recInvAds.setVisibility(View.VISIBLE);
        } else {
            m_recInvAds.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the snapshot buttons of the price panel and the chart on the UI thread.
     */
    public void updateSnapshotButton() {
        runOnUiThread(() -> {
            if (m_pricePanel != null) {
                m_pricePanel.updateSnapshotButton();
            }
            if (m_chartPriceSelectFragment != null) {
                m_chartPriceSelectFragment.updateSnapshotButton();
            }
        });
    }
}
