/*
 * Shows the status screen for a just-placed order: order text, fills, action buttons, an optional
 * price chart and one of two embedded web apps. A PostTradeExperienceSubscription supplies the
 * data. Its callbacks updateMainOrderFromOrderData and updateFromRecord both end in
 * localUpdateMainOrderFromOrderData, which fills the views and moves m_subscribeState from
 * SUBSCRIBED to SUCCEEDED. orderRequestFailed sets FAILED, and applyFailStateIfNeeded swaps the
 * screen for an error view. The chart exists only while the more-details panel is open:
 * switchMoreDetails calls startChart or stopChart, and destroyChartAdapter releases it.
 * m_subscribeState and m_orderId are inherited, and every method here reads or writes them on the
 * UI thread.
 */
package cylerel.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import allocation.AllocationHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.broker.AppServices;

import app.contract.SecType;

import contractdetails.ContractDetailsData;

import control.Control;
import control.ContractInfo;
import control.ControlFlags;
import control.FieldIdSnapshot;
import control.Record;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.alrafen.AlraFenActivity;
import cylerel.activity.calendar.CalendarFragment;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.contractdetails2.ContractDetailsOrderHelper;
import cylerel.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import cylerel.activity.webdrv.restapiwebapp.posttrade.PostTradeWebAppFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.activity.orders.OrderCancelAction;
import cylerel.shared.activity.orders.OrderEntryView;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.chart.ChartAdapter;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.recurringinvestment.RecurringInvestment;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ContractUtils;
import cylerel.shared.web.WebAppUrlData;

import options.OptionChainParams;
import wizard.OptionWizardParams;

import app.orderfields.OrderFieldsLayout;

import orders.OrderCallback;
import orders.OrderView;

import org.json.JSONException;

import strings.ResourceStrings;


import utils.LogUtils;
import util.StringUtils;

public class PostTradeExperienceFragment extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription> implements OrderEntryView, ChartSubscription.ChartPaintProvider {

    /**
     * Bundle key that onSaveInstanceGuarded writes with the real visibility of the details panel
     * and onViewCreatedGuarded reads back.
     */
    private static final String SHOW_MORE_DETAILS = "SHOW_MORE_DETAILS";
    /**
     * Child fragment tags that addChildFragmentIfNeeded looks up, so each web app fragment is
     * added once per child fragment manager.
     */
    private static final String POSTTRADE_WEBAPP_FRAGMENT_NAME = "PostTradeWebappFragment";
    private static final String CALENDAR_WEBAPP_FRAGMENT_NAME = "CalendarWebappFragment";

    private TwsToolbar m_toolbar;
    private TextView m_orderStatusDesc;
    private TextView m_orderDescription;
    private TextView m_sizeAndFills;
    private TextView m_upcomingFor;
    private View m_orderStatusPanel;
    private OrderFieldsLayout m_orderDataFields;
    private Button m_moreDetailsButton;
    private View m_moreDetailsPanel;
    private Button m_viewTradesButton;
    private View m_optionBtn, m_alraFenBtn;
    /**
     * Wraps the order action buttons inflated from a ViewStub. Its click listeners are set once in
     * onViewCreatedGuarded, and its content is refreshed on every order update.
     */
    private OrderActionsViewModel m_orderActionsVM;
    private View m_tryAlsoContainer;
    /**
     * Badge at the end of the actions row. Its alpha follows the horizontal scroll position of
     * m_buttonsScroll.
     */
    private View m_orderActionsNewBadgeEnd;
    private HorizontalScrollView m_buttonsScroll;
    private ViewGroup m_calendarWebAppLayout;
    private View m_postTradeWebAppContainer;

    private ViewGroup m_chartHolder;
    /**
     * Non-null only between startChart and destroyChartAdapter. getChartPaintCallback returns it,
     * so it gives null while the details panel is collapsed.
     */
    private ChartAdapter m_chartAdapter;

    /**
     * Wanted expanded state of the details panel. It is seeded from saved state or the persistent
     * preference, changed by switchMoreDetails and applied on each order update.
     */
    private boolean m_showMoreDetails;
    /**
     * Makes the allocation flow start at most once per displayed order; onNewIntent clears it for
     * the next order.
     */
    private boolean m_allocationFlowStarted;

    // Opens the contract details screen when the chart is tapped
    private final View.OnClickListener m_chartClickListener = v -> {
        Bundle args = getArguments();
        Parcelable contractDetailsData = args != null ? args.getParcelable("cylerel.contractdetails.data") : null;
        if (contractDetailsData != null) { // we need the contract details data to open CD page
            // The same parcelable is passed on under the same key, so the contract details screen
            // gets the data this fragment was opened with.
            Intent intent = new Intent(activity(), AppServices.getRouter().getContractDetailsActivity());
            intent.putExtra("cylerel.contractdetails.data", contractDetailsData);
            activity().startActivity(intent);
        }
    };


    /**
     * Central refresh, run on the UI thread. Until the subscription has order data and the views
     * are bound, it only shows the loading icon. After that it marks the request SUCCEEDED and
     * rewrites every panel from the OrderView and Record.
     */
    private void localUpdateMainOrderFromOrderData() {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderView order = subscription != null ? subscription.getOrderView() : null;

        // m_orderStatusDesc is assigned in onViewCreatedGuarded, so null here means an update
        // arrived before the views existed.
        if (order == null || !order.hasOrder() || m_orderStatusDesc == null) {
            // A FAILED state is kept, so the failure view stays in place.
            if (m_subscribeState != OrderStatusRequest.FAILED) {
                m_subscribeState = OrderStatusRequest.SUBSCRIBED;
                updateOrderStatusIcon(OrderIconStatus.LOADING);
            }
            return;
        }
        // applyCalendarVisibility and later steps rely on SUCCEEDED, so the calendar can appear
        // only after the first complete order update.
        m_subscribeState = OrderStatusRequest.SUCCEEDED;

        BaseUIUtil.setVisibleOrGone(m_buttonsScroll, true);
        // The id parsed from the status message wins over the stored one. Later calls such as
        // showExitStrategyTool use the updated m_orderId.
        Long orderId = orderIdFromStatusMessage();
        if (!StringUtils.areEqual(orderId, m_orderId)) {
            logger().warning("localUpdateMainOrderFromOrderData: orderId changed " + m_orderId + " -> " + orderId);
            m_orderId = orderId;
        }

        String orderStatus = StringUtils.safeString(order.getOrdStatus());
        String statusMessage = StringUtils.safeString(order.getStatusDescription());
        // Prefers the server's status description. If it has no text, the raw status is formatted
        // into ORDER_HAS_STATUS; for example, status "Submitted" with an empty description shows
        // that string with "Submitted" substituted.
        if (StringUtils.hasText(statusMessage)) {
            m_orderStatusDesc.setText(statusMessage);
        } else {
            String statusDesc = String.format(ResourceStrings.getString(R.string.ORDER_HAS_STATUS), orderStatus);
            m_orderStatusDesc.setText(statusDesc);
        }

        // Uses the description that includes the contract, and falls back to the plain order
        // description when that one is blank.
        String description = StringUtils.nullToEmpty(order.getOrderDescriptionWithContract());
        if (StringUtils.isBlank(description)) {
            description = StringUtils.nullToEmpty(order.getOrderDescription());
        }
        m_orderDescription.setText(description);

        m_sizeAndFills.setText(StringUtils.safeString(order.getSizeAndFills()));

        // The checks ignore case. "Filled" gives the FILLED icon, while "Cancelled" or
        // "PendingCancel" (for example "pendingcancel") give CANCELLED. Every other status,
        // including an empty one, shows SUBMITTED.
        boolean isFilled = StringUtils.equalsIgnoreCase("Filled", orderStatus);
        boolean isCancelled = StringUtils.equalsIgnoreCase("Cancelled", orderStatus)
                || StringUtils.equalsIgnoreCase("PendingCancel", orderStatus);

        updateOrderStatusIcon(isFilled ? OrderIconStatus.FILLED : isCancelled ? OrderIconStatus.CANCELLED : OrderIconStatus.SUBMITTED);
        m_moreDetailsButton.setVisibility(View.VISIBLE);
        m_moreDetailsPanel.setVisibility(m_showMoreDetails ? View.VISIBLE : View.GONE);
        // Trades exist to view only after a fill, so the button is hidden for every other status.
        m_viewTradesButton.setVisibility(!isFilled ? View.GONE : View.VISIBLE);

        Record record = subscription.getRecord();

        m_upcomingFor.setText(String.format(ResourceStrings.getString(R.string.UPCOMING_FOR), StringUtils.nullToEmpty(order.getSymbolName())));

        // The action buttons depend on the order and on both the contract and underlying records,
        // so they are rebuilt on every update.
        m_orderActionsVM.updateOrderActions(order, record, subscription.getUnderlyingRecord());
        if (m_orderActionsNewBadgeEnd != null) {
            // Recomputes the badge alpha at the current scroll offset so it is right before the
            // user scrolls; the scroll listener keeps it in step afterwards.
            final float alpha = m_orderActionsVM.computeBadgeAlpha(m_buttonsScroll.getScrollX(), R.id.recurring_investment_container, m_buttonsScroll);
            m_orderActionsNewBadgeEnd.setAlpha(alpha);
        } else {
            logger().err("Can't setup initial transparency for new badge");
        }

        m_orderDataFields.populate(subscription);

        updateRecurringInvestment(record);
        updateTryAlsoVisibility(record);

        // Starts only when the order's account is an Account instance, and only once, because the
        // flag stays set until onNewIntent.
        if (!m_allocationFlowStarted && order.getAccount() instanceof Account) {
            m_allocationFlowStarted = true;
            AllocationHelper.startAllocationFlow(activity(), (Account) order.getAccount());
        }

        // Re-evaluated here because m_subscribeState has just become SUCCEEDED, which the calendar
        // visibility requires.
        applyCalendarVisibility();

        // On tablets, scrolls the actions row to its right end once per scroll view. The tag is
        // never cleared, so later updates skip this, while a newly inflated view starts without a
        // tag.
        if (BaseUIUtil.isTablet() && m_buttonsScroll.getTag() == null) {
            // used for tracking if we already bound the listener for this layout
            m_buttonsScroll.setTag(new Object());

            m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removes itself first so it runs on a single layout pass, then waits
                            // 500 ms before scrolling so the buttons have their final widths.
                            m_buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            m_buttonsScroll.postDelayed(this::scrollToEnd, 500);
                        }

                        private void scrollToEnd() {
                            m_buttonsScroll.fullScroll(View.FOCUS_RIGHT);
                        }
                    }
            );

        }
    }

    /**
     * Adds the fragment only when the child manager holds none under this tag. After state restore
     * the restored fragment is reused instead of a second one being stacked in the container.
     */
    private void addChildFragmentIfNeeded(String tag, int containerId, Class<? extends Fragment> fragmentClass, Bundle args) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(containerId, fragmentClass, args, tag)
                    .commit();
        }
    }

    /**
     * Embeds the calendar web app only when the post-trade web app flag is off, the calendar flag
     * is on and the layout exists. The URL comes from the subscription's web app parameters and is
     * shown full screen. The layout itself stays hidden until applyCalendarVisibility allows it.
     */
    private void initCalendarWebapp(View view) {
        m_calendarWebAppLayout = view.findViewById(R.id.calendar_webapp_layout);
        ControlFlags controlFlags = Control.getInstance().pinRequired();
        // The two web apps exclude each other: this one needs isPostTradeWebApp false, and
        // initPostTradeWebapp needs it true.
        if (!controlFlags.isPostTradeWebApp() && controlFlags.isCalendarEnabled() && m_calendarWebAppLayout != null) {
            PostTradeExperienceSubscription subscription = (PostTradeExperienceSubscription)getSubscription();
            if (subscription != null) {
                WebAppUrlData urlData = new WebAppUrlData();
                urlData.setUrl(subscription.getWebAppParams().toString());
                urlData.setFullscreen(true);

                Bundle args = new Bundle();
                args.putParcelable("cylerel.activity.webapp.url.data", urlData);

                addChildFragmentIfNeeded(CALENDAR_WEBAPP_FRAGMENT_NAME, R.id.calendar_webapp_frag_container, CalendarFragment.class, args);
            } else {
                logger().err(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
            }
        }
    }

    /**
     * When the post-trade web app flag is on, shows its container and adds PostTradeWebAppFragment
     * with arguments built from the subscription's web app parameters.
     */
    private void initPostTradeWebapp(View view) {
        m_postTradeWebAppContainer = view.findViewById(R.id.post_trade_exp_webapp_frag_container);
        if (Control.getInstance().pinRequired().isPostTradeWebApp() && m_postTradeWebAppContainer != null) {
            PostTradeExperienceSubscription subscription = (PostTradeExperienceSubscription)getSubscription();
            if (subscription != null) {
                BaseUIUtil.setVisibleOrGone(m_postTradeWebAppContainer, true);
                addChildFragmentIfNeeded(POSTTRADE_WEBAPP_FRAGMENT_NAME, R.id.post_trade_exp_webapp_frag_container,
                        PostTradeWebAppFragment.class, PostTradeWebAppFragment.createBundle(subscription.getWebAppParams()));
            } else {
                logger().err(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
            }
        }
    }

    /**
     * The calendar layout is shown only when all four conditions hold: request SUCCEEDED,
     * subscription present, post-trade web app flag off and the security type accepted by
     * ContractUtils.isAvailableFor. It runs at view creation, on resume and on each order update.
     */
    private void applyCalendarVisibility() {
        if (m_calendarWebAppLayout == null)
            return;

        PostTradeExperienceSubscription subscription = getSubscription();
        BaseUIUtil.setVisibleOrGone(m_calendarWebAppLayout,
                m_subscribeState == OrderStatusRequest.SUCCEEDED   &&
              subscription != null && !Control.getInstance().pinRequired().isPostTradeWebApp() &&
                ContractUtils.isAvailableFor(subscription.getSecType()));
    }

    /**
     * Replaces the normal content with the submit error text and a FAILED icon, hiding the
     * description, fills, details button, try-also row, both web apps and the actions row. Nothing
     * happens before the views are bound, so onResumeGuarded calls it again to show a failure that
     * arrived earlier.
     */
    private void applyFailStateIfNeeded() {
        if (m_orderStatusPanel != null && m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED);
            m_orderStatusPanel.setVisibility(View.VISIBLE);
            m_orderDescription.setVisibility(View.GONE);
            m_orderStatusDesc.setVisibility(View.VISIBLE);
            m_orderStatusDesc.setText(ResourceStrings.getString(R.string.ERR_ORDER_SUBMIT));
            m_sizeAndFills.setVisibility(View.GONE);
            m_moreDetailsButton.setVisibility(View.GONE);
            BaseUIUtil.setVisibleOrGone(m_tryAlsoContainer, false);
            BaseUIUtil.setVisibleOrGone(m_calendarWebAppLayout, false);
            BaseUIUtil.setVisibleOrGone(m_postTradeWebAppContainer, false);
            BaseUIUtil.setVisibleOrGone(m_buttonsScroll, false);
        }
    }

    /**
     * A new intent means a different order in the same fragment. The old columns are cleared, the
     * state is reset to SUBSCRIBED, which also drops FAILED, and the allocation flow may start
     * again.
     */
    @Override
    public void onNewIntent() {
        super.onNewIntent();

        if (m_orderDataFields != null) {
            m_orderDataFields.clearColumns();
        }
        m_subscribeState = OrderStatusRequest.SUBSCRIBED;
        m_allocationFlowStarted = false;
    }

    /**
     * Calendar and failure views are re-applied because state may have changed while the fragment
     * was paused or before its views were bound.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        applyCalendarVisibility();
        applyFailStateIfNeeded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the panel's actual visibility rather than m_showMoreDetails, so a panel still
        // animating open is stored as collapsed.
        outState.putBoolean(SHOW_MORE_DETAILS, m_moreDetailsPanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Must run before the web app init calls below, because they read getSubscription and skip
        // their work when it is null.
        getOrCreateSubscription();

        m_chartHolder = view.findViewById(R.id.chart_holder);

        m_toolbar = view.findViewById(R.id.twsToolbar0);
        m_toolbar.getNavigationView().setOnClickListener(v -> {
            ComponentActivity cActivity = getActivity();
            if (cActivity != null) {
                cActivity.onBackPressed();
            }
        });
        m_orderStatusPanel = view.findViewById(R.id.order_status_panel);

        m_orderStatusDesc = view.findViewById(R.id.order_status_description);
        m_orderDescription = view.findViewById(R.id.order_description);
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity);

        m_upcomingFor = view.findViewById(R.id.upcomingFor);

        m_orderDataFields = new OrderFieldsLayout(view);

        m_optionBtn = view.findViewById(R.id.options_button);
        // Opens WebAppComboActivity with a copy of this fragment's arguments plus the transparent
        // flag. The AlraFen button below follows the same pattern.
        m_optionBtn.setOnClickListener((view1) -> {
            Bundle args = new Bundle(getArguments());
            Intent i = new Intent(getContext(), WebAppComboActivity.class);
            i.putExtras(args);
            i.putExtra("cylerel.activity.transparent", true);
            getActivity().startActivity(i);
        });

        m_alraFenBtn = view.findViewById(R.id.btn_book_trader);
        m_alraFenBtn.setOnClickListener((v) -> {
            Bundle orderViewBundle = new Bundle(getArguments());
            final Intent intent = new Intent(getContext(), AlraFenActivity.class);
            intent.putExtras(orderViewBundle);
            intent.putExtra("cylerel.activity.transparent", true);
            getActivity().startActivity(intent);
        });

        m_tryAlsoContainer = view.findViewById(R.id.try_also_container);

        ViewStub orderActionStub = view.findViewById(R.id.orderActionsStub);
        // The second argument is the display width divided by 2.5 and truncated; for example, a
        // 1080 px wide display gives 432.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        m_orderActionsVM = new OrderActionsViewModel(orderActionStub, (int) (size.x / 2.5), logger());
        // Modify closes this screen first and then opens the modify intent, so back navigation
        // does not return to the stale status screen.
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.MODIFY_ORDER, view1 -> {
            getActivity().finish();
            getActivity().startActivity(createModifyOrderIntent());
        });
        // Dialog id 12 is built in onCreateDialog as a yes/no question whose yes branch calls
        // cancelOrder.
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, view1 -> activity().showDialog(12));
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, view1 -> showExitStrategyTool());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, view1 -> createAndOpenAlert());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, view1 -> placeOrderCopy(false)); // false - duplicate
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, view1 -> placeOrderCopy(true)); // true - opposite order
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, view1 -> createOrModifyRecurringInvestment());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, view1 -> openOptionWizard());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, view1 -> openOptionChain());

        m_moreDetailsButton = view.findViewById(R.id.more_details_button);
        m_moreDetailsButton.setOnClickListener(view1 -> switchMoreDetails());

        m_moreDetailsPanel = view.findViewById(R.id.more_details_panel);
        // Starts gone so that switchMoreDetails sees a collapsed panel and runs its expand path
        // when the remembered state says open.
        m_moreDetailsPanel.setVisibility(View.GONE);
        // Opens if either the saved instance state or the persistent preference asks for it.
        m_showMoreDetails = savedInstanceState != null && savedInstanceState.getBoolean(SHOW_MORE_DETAILS, false);
        m_showMoreDetails |= PersistentConfig.instance.isPostTradeShowMoreDetails();
        if (m_showMoreDetails) {
            switchMoreDetails();
        }

        // Needed for the collapsed case, where switchMoreDetails is not called and the label would
        // otherwise stay as inflated.
        syncMoreDetailsText();

        m_viewTradesButton = view.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(view1 -> getActivity().startActivity(createViewTradesIntent()));
        m_viewTradesButton.setText(StringUtils.toUpperCaseFirst(ResourceStrings.getString(R.string.VIEW_TRADES)));
        // Kept hidden until an update reports a Filled status.
        m_viewTradesButton.setVisibility(View.GONE);

        m_orderActionsNewBadgeEnd = view.findViewById(R.id.order_actions_new_badge_end);
        m_buttonsScroll = view.findViewById(R.id.order_actions_scroll);
        if (m_orderActionsNewBadgeEnd != null && m_buttonsScroll != null) {
            // The first int is the new horizontal scroll offset, from which the badge alpha is
            // recomputed on every scroll.
            m_buttonsScroll.setOnScrollChangeListener((scrollView, i, i1, i2, i3) -> {
                final float alpha = m_orderActionsVM.computeBadgeAlpha(i, R.id.recurring_investment_container, scrollView);
                m_orderActionsNewBadgeEnd.setAlpha(alpha);
            });
        } else {
            logger().err("Can't setup scroll listener for order actions buttons. m_orderActionsNewBadgeEnd is: " +
                    m_orderActionsNewBadgeEnd + " m_buttonsScroll  is: " + m_buttonsScroll);
        }

        Button disableButton = view.findViewById(R.id.do_not_show_again_button);
        // Dialog id 179 asks for confirmation. Confirming turns the post-order status screen off
        // in persistent config and finishes the activity.
        disableButton.setOnClickListener(view1 -> activity().showDialog(179));

        // The web apps are set up before visibility is applied; at this point the state is
        // normally not yet SUCCEEDED, so the calendar starts hidden.
        initCalendarWebapp(view);
        initPostTradeWebapp(view);
        applyCalendarVisibility();
    }

    /**
     * Takes contract data from the host activity's intent and adds the current m_orderId and order
     * side. It does nothing when the fragment has no activity.
     */
    private void showExitStrategyTool() {
        Activity activity = getActivity();
        if (activity != null) {
            ContractDetailsData data = ContractDetailsData.fromIntent(activity.getIntent());
            ContractDetailsOrderHelper.showExitStrategy(activity,
                                                        createSubscriptionKey(),
                                                        data,
                                                        m_orderId,
                                                        getOrderSide());
        }
    }

    /**
     * Needs both a subscription and an underlying record, and returns silently without them. Only
     * a missing activity is logged.
     */
    private void openOptionChain() {
        final PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            Record underlyingRecord = subscription.getUnderlyingRecord();
            if (underlyingRecord != null) {
                Activity activityIfSafe = getActivityIfSafe();
                if (activityIfSafe != null) {
                    activityIfSafe.startActivity(AppServices.getActivityRegistry().intentForFirst(activityIfSafe, OptionChainParams.factory.fromRecord(underlyingRecord)));
                } else {
                    logger().err( ".openOptionChain can't open Options Chain tool. Activity is null.");
                }
            }
        }
    }

    /**
     * Opens the option wizard for the underlying's symbol and expiry. The security type is futures
     * options when the order's contract is future-like and plain options otherwise.
     */
    private void openOptionWizard() {
        final PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            final ContractInfo underlying = subscription.getUnderlyingRecord();
            if (underlying != null) {
                final ContractInfo contract = subscription.getRecord();
                final String tickerSymbol = underlying.getSymbol();

                final SecType secType = SecType.isFutureLike(SecType.fromCode(contract.getSecType())) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS;
                final String preSelectedExpiry = underlying.getExpiry();

                Activity activityIfSafe = getActivityIfSafe();
                if (activityIfSafe != null) {
                    activityIfSafe.startActivity(AppServices.getActivityRegistry().intentForSecond(activityIfSafe, new OptionWizardParams(tickerSymbol, secType.getCode(), preSelectedExpiry)));
                } else {
                    logger().err(".openOptionWizard can't open Options Wizard. Activity is null.");
                }
            }
        }
    }

    @Override
    public PostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments, so this fragment must always get an argument bundle.
        return new PostTradeExperienceSubscription(subscriptionKey, requireArguments());
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, final Activity activity) {
        Dialog dlg = null;
        switch (id) {
            case 12:
                dlg = BaseUIUtil.createQuestionDialog(activity,
                        ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                        R.string.YES,
                        R.string.NO,
                        this::cancelOrder,
                        () -> activity.removeDialog(12));
                break;
            case 25:
                // Builds the allocation dialog for the account string stored in the bundle under
                // the order account key. Its callback asks the subscription to refresh.
                dlg = AllocationHelper.createAllocationDialog(activity, AllocationDataHolder.forAccount(bundle.getString("cylerel.act.order.account")), () -> getSubscription().triggerRefresh());
                break;

            case 179:
                dlg = BaseUIUtil.createQuestionDialog(activity,
                        ResourceStrings.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_),
                        R.string.CONFIRM,
                        R.string.CANCEL,
                        () -> {
                            // Confirming stores that the post-order status screen is off and
                            // closes the activity.
                            PersistentConfig.instance.setPostOrderStatusScreen(false);
                            activity.finish();
                        },
                        null);
                // The title is set after the dialog is built because createQuestionDialog takes
                // only the message and button texts.
                dlg.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
                break;
        }
        return dlg != null ? dlg : super.onCreateDialog(id, bundle, activity);
    }

    /**
     * Needs a subscription, an OrderView holding an order and fragment arguments. The account is
     * passed only when it is an Account instance and null otherwise.
     */
    private void createAndOpenAlert() {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null)
            return;

        OrderView order = subscription.getOrderView();
        Bundle args = getArguments();
        if (order == null || !order.hasOrder() || args == null)
            return;

        Activity activity = activity();
        ContractDetailsData contractDetailsData = args.getParcelable("cylerel.contractdetails.data");
        Account account = order.getAccount() instanceof Account ? (Account) order.getAccount() : null;
        activity.startActivity(ContractDetailsOrderHelper.createAlertIntent(activity, contractDetailsData, subscription.getSecType().getCode(), account));
    }

    /**
     * Cancels through OrderCancelAction with this fragment as its OrderEntryView. With no order
     * data it only logs an error.
     */
    private void cancelOrder() {
        OrderCancelAction cancelAction = new OrderCancelAction(this);

        PostTradeExperienceSubscription subscription = getSubscription();
        OrderView order = subscription != null ? (subscription).getOrderView() : null;

        if (order == null || !order.hasOrder()) {
            LogUtils.logError("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        } else {
            cancelAction.cancelOrder((Account) order.getAccount());
        }
    }

    @Override
    public OrderCallback cancelOrderProcessor() {
        // The subscription serves as the OrderCallback that handles the cancel request.
        return getSubscription();
    }

    @Override
    public boolean cancelIsAllowed() {
        // Cancelling is allowed only when a subscription exists and reports the order as
        // cancellable.
        PostTradeExperienceSubscription subscription = (PostTradeExperienceSubscription) getSubscription();
        return subscription != null && subscription.isCancellable();
    }

    @Override
    public void cancelStarted() {
        // Tells the subscription that a cancel is under way; it does nothing without a
        // subscription.
        PostTradeExperienceSubscription subscription = (PostTradeExperienceSubscription) getSubscription();
        if (subscription != null) {
            subscription.onCancelStarted();
        }
    }

    @Override
    public void displayCESIfNeeded() {
        // Shows the customer effort bottom sheet in the child fragment manager when its trigger
        // matches this id.
        BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669969", getChildFragmentManager());
    }

    @Override
    public BaseActivity activity() {
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceFragment";
    }

    @Override
    public void orderRequestFailed(String msg) {
        BaseTwsPlatform.runOnUiThread(() -> {
            m_subscribeState = OrderStatusRequest.FAILED;
            applyFailStateIfNeeded();
        });
    }

    public TwsToolbar toolbar() {
        return m_toolbar;
    }

    /**
     * Toggles the details panel. Collapsing acts at once: it hides the panel, updates the label,
     * clears the flag and stops the chart, while the fade to 0 runs on a view that is already
     * gone. Expanding waits for the 500 ms fade to 1 and then shows the panel and starts the
     * chart, but only if the activity is still there. Both paths save the new state.
     */
    private void switchMoreDetails() {
        final boolean wasVisible = m_moreDetailsPanel.getVisibility() == View.VISIBLE;
        m_moreDetailsPanel.animate()
                .alpha(wasVisible ? 0f : 1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getActivityIfSafe() != null && !wasVisible) {
                            m_moreDetailsPanel.setVisibility(View.VISIBLE);
                            syncMoreDetailsText();
                            m_showMoreDetails = true;
                            // Asks for a fresh layout so the holder is measured before the chart's
                            // first global layout callback reads its size.
                            m_chartHolder.requestLayout();
                            startChart(); // start only (expanding)

                            // Posted so the size is read after the panel's own layout pass, not
                            // while it is still gone.
                            m_moreDetailsPanel.post(this::refreshChartSize);
                        }
                    }

                    private void refreshChartSize() {
                        updateChartSize();
                    }
                });

        if (wasVisible) {
            m_moreDetailsPanel.setVisibility(View.GONE);
            syncMoreDetailsText();
            m_showMoreDetails = false;
            stopChart(); // stop after collapsing
        }

        PersistentConfig.instance.setPostTradeShowMoreDetails(!wasVisible);
    }

    /**
     * The label is derived from the panel's actual visibility, so it must run after each
     * visibility change.
     */
    private void syncMoreDetailsText() {
        final int resId = m_moreDetailsPanel.getVisibility() == View.VISIBLE ?
                R.string.HIDE_DETAILS : R.string.MORE_DETAILS;
        String capText = StringUtils.toUpperCaseFirst(ResourceStrings.getString(resId));
        m_moreDetailsButton.setText(capText);
    }

    /**
     * Creates the chart only when there is an activity, a chart subscription and a supported
     * chart; otherwise the holder is hidden. The adapter is built and its view added at once, but
     * subscribing waits for the first global layout so the chart starts with real dimensions.
     */
    private void startChart() {
        LogUtils.logDebug("PostTradeExperienceFragment.startChart()");

        FragmentActivity baseActivity = getActivity();
        if (baseActivity == null) {
            LogUtils.logError("PostTradeExperienceFragment.startChart() aborted. Activity is null");
            return;
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.getChartSubscription() : null;
        if (chartSubscription == null || !subscription.isChartSupported()) {
            m_chartHolder.setVisibility(View.GONE);
            return;
        }

        m_chartHolder.setVisibility(View.VISIBLE);

        m_chartAdapter = new ChartAdapter(baseActivity, m_chartHolder, false, chartSubscription, ChartView.Mode.postTradeExperience, subscription.getRecord());
        m_chartAdapter.setChartClickListener(m_chartClickListener);
        View chartView = m_chartAdapter.getRootView();
        m_chartHolder.addView(chartView);

        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The adapter can be destroyed between scheduling and layout, for example if the
                // panel was collapsed quickly; then nothing is started.
                if (m_chartAdapter == null) return;

                m_chartHolder.requestLayout();
                m_chartHolder.post(this::scrollToLayout);
            }

            private void scrollToLayout() {
                PostTradeExperienceSubscription subscription = getSubscription();
                PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.getChartSubscription() : null;
                if (m_chartAdapter == null || chartSubscription == null)
                    return;

                // Registers this fragment as the paint provider, then pushes the holder size to
                // the adapter before the chart subscription for the contract key starts.
                // destroyChartAdapter calls onFrameDetached to undo this.
                chartSubscription.onFrameAttached(PostTradeExperienceFragment.this);

                updateChartSize();

                // subscribe to a new chart
                ContractInfo contract = subscription.getRecord();
                chartSubscription.subscribe(contract.getKey(), contract);
            }
        }); // refresh chart params with a proper layout dimensions

        // Chart will be started in onGlobalLayout() callback after a first layout pass complete
    }

    @Override
    public ChartRenderer getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Hides the holder, unsubscribes the contract key with true as the second argument, then
     * releases the adapter. It also runs when there is no contract, skipping only the unsubscribe.
     */
    private void stopChart() {
        if (m_chartHolder != null) {
            m_chartHolder.setVisibility(View.GONE);
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        ContractInfo contract = subscription != null ? subscription.getRecord() : null;

        if (contract != null) {
            SubscriptionHandler chartSubscription = subscription.getChartSubscription();
            if (chartSubscription != null) {
                chartSubscription.unsubscribe(contract.getKey(), true);
            }
        }

        destroyChartAdapter();
    }

    @Override
    public void onDestroyGuarded() {
        // The adapter is released before the base class tears down, while getSubscription can
        // still reach the chart subscription for onFrameDetached.
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    /**
     * Always clears the holder's views. Detach and destroy run only when an adapter exists, so a
     * second call does only the view removal.
     */
    private void destroyChartAdapter() {
        if (m_chartHolder != null) {
            m_chartHolder.removeAllViews();
        }

        if (m_chartAdapter != null) {
            PostTradeExperienceSubscription subscription = getSubscription();
            ChartSubscription chartSubscription = subscription != null ? subscription.getChartSubscription() : null;
            if (chartSubscription != null) {
                chartSubscription.onFrameDetached(this);
            }

            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    /**
     * Sends the holder's current pixel size to the adapter. Before the first layout both values
     * are 0.
     */
    private void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            int width = m_chartHolder.getWidth();
            int height = m_chartHolder.getHeight();
            LogUtils.logInfo("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + width + "; height=" + height);
            m_chartAdapter.onSizeChanged(width, height);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 50 ms delay lets the layout for the new configuration settle before the chart size
        // is read.
        m_moreDetailsPanel.postDelayed(this::updateChartInner, 50);
    }

    private void updateChartInner() {
        updateChartSize();
    }

    /**
     * When the post-trade web app flag is off, shows the AlraFen button for modifiable orders and
     * the options button when the record matches the default account; the container shows if
     * either is visible. When the flag is on, the whole container is hidden.
     */
    private void updateTryAlsoVisibility(Record record) {
        boolean isCPSell = Control.getInstance().pinRequired().isPostTradeWebApp();
        if (!isCPSell) {
            boolean alraFenVisible = ContractUtils.isOrderModifiable(record);
            m_alraFenBtn.setVisibility(alraFenVisible ? View.VISIBLE : View.GONE);

            boolean optionsVisible = ContractUtils.matchesDefaultAccount(record);
            m_optionBtn.setVisibility(optionsVisible ? View.VISIBLE : View.GONE);

            BaseUIUtil.setVisibleOrGone(m_tryAlsoContainer, alraFenVisible || optionsVisible);
        } else {
            BaseUIUtil.setVisibleOrGone(m_tryAlsoContainer, false);
        }
    }

    @Override
    public void updateFromRecord(Record record) {
        super.updateFromRecord(record);
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.loadUnderlyingRecord(record);
        }

        if (m_chartAdapter != null) {
            m_chartAdapter.onRecordChanged(record);
        }

        localUpdateMainOrderFromOrderData();
    }

    /**
     * Ignores its arguments and re-reads both records from the subscription, so a call for any
     * record gives the same leg refresh.
     */
    public void updateFromUnderlyingRecord(Record record, FieldIdSnapshot snapshot) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            m_orderActionsVM.updateLegs(subscription.getRecord(), subscription.getUnderlyingRecord());
        }
    }

    /**
     * Same as updateFromUnderlyingRecord: the arguments are ignored and both records come from the
     * subscription.
     */
    public void updateFromLegRecord(Record record, FieldIdSnapshot snapshot) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            m_orderActionsVM.updateLegs(subscription.getRecord(), subscription.getUnderlyingRecord());
        }
    }

    @Override
    public void updateMainOrderFromOrderData() {
        // Posted to the UI thread and skipped once the fragment is no longer added, because the
        // refresh touches its views.
        BaseTwsPlatform.runOnUiThread(() -> {
            if (isAdded()) {
                localUpdateMainOrderFromOrderData();
            }
        });
    }

    @Override
    public void updateRecurringInvestment(Record contractInfo) {
        if (contractInfo != null && RecurringInvestmentManager.getInstance().isEnabled()) {
            RecurringInvestment recurringInvestment = RecurringInvestmentManager.getInstance().findByConid(contractInfo.getKey().getConid());
            final boolean isExisting = recurringInvestment != null;
            final TextView recurringInvestmentButton = (TextView) m_orderActionsVM.getActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT);
            recurringInvestmentButton.setText(isExisting ? R.string.RI_MODIFY : R.string.RI_CREATE_SHORT);

            final boolean additionalCriteriasFulfilled = showRecurringInvestment(contractInfo) && !isExisting && PersistentConfig.instance.isRecurringInvestmentsPostTradeAds();
            BaseUIUtil.setVisibleOrGone(findViewById(R.id.recurring_investment_new_badge), additionalCriteriasFulfilled);
            BaseUIUtil.setVisibleOrGone(m_orderActionsNewBadgeEnd, additionalCriteriasFulfilled);
        }
    }

    /**
     * The order may be null and is passed on as is; the last argument is always true here, and
     * isOppositeOrder picks opposite side versus duplicate.
     */
    private void placeOrderCopy(boolean isOppositeOrder) {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderView order = subscription != null ? subscription.getOrderView() : null;
        final Activity activity = getActivity();

        ContractDetailsOrderHelper.placeOrderCopy(activity, getArguments(), order, isOppositeOrder, true);
    }

    /**
     * Immutable description of one order action: label, optional resource id (a boxed Integer that
     * may be null) and its availability. The fields are public and also exposed through getters.
     */
    public static class OrderActionSpec {
        public final String label;
        public final Integer resId;
        public final OrderActionsViewModel.OrderActionAvailability availability;

        public OrderActionSpec(String label, Integer id, OrderActionsViewModel.OrderActionAvailability availability) {
            this.label = label;
            resId = id;
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability getAvailability() {
            return availability;
        }

        public Integer getResId() {
            return resId;
        }

        public String getLabel() {
            return label;
        }
    }
}
