/*
 * Base fragment for the screen shown after an order is placed. It animates a status icon through
 * loading, submitted, filled, cancelled and failed states. It shows a direct-routing note taken
 * from order records and builds intents to view the order's trades or modify the order. The order
 * id comes from the subscription's order view when one exists, and otherwise from the fragment
 * arguments. Icon status and subscribe state survive instance-state saves. onViewCreatedGuarded
 * must look up the image views before updateOrderStatusIcon or resetAnimation touches them. The
 * fragment also opens the recurring investment flow for the subscribed contract.
 */
package cylerel.activity.orders;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import control.OrderSide;
import control.Record;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.ManualCancelTimeDialog;
import cylerel.shared.activity.orders.OrderCancelAction;
import cylerel.shared.activity.orders.OrderEntryBase;
import cylerel.shared.activity.orders.RecurringInvestmentListener;
import cylerel.shared.valredex.ValreDexPageType;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.recurringinvestment.RecurringInvestment;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ValreDexIntentBuilder;

import app.login.AccountSubscriptionKeys;

import app.broker.AppServices;

import orders.OrderCallback;
import orders.OrderView;

import org.json.JSONException;

import contractdetails.ContractDetailsData;

import oca.OcaFragmentCallbacks;

import strings.ResourceStrings;

import util.StringUtils;

public abstract class BasePostTradeExperienceFragment<T extends OrderEntryBase> extends BaseFragment<T> implements OrderCancelAction.Listener, OcaFragmentCallbacks, RecurringInvestmentListener {

    /**
     * Unlike the other status images, the failed image is shown and hidden through view
     * visibility, not alpha.
     */
    protected ImageView m_orderStatusFailedImage;

    @Override
    public abstract FragmentActivity activity();

    @Override
    public abstract boolean cancelIsAllowed();

    @Override
    public abstract void cancelStarted();

    @Override
    public abstract OrderCallback cancelOrderProcessor();

    public abstract void displayCESIfNeeded();

    /**
     * The icon state currently drawn. NONE means nothing has been applied yet, or that
     * resetAnimation ran, so the next update is never treated as unchanged.
     */
    public enum OrderIconStatus {
        NONE,
        LOADING,
        SUBMITTED,
        FILLED,
        CANCELLED,
        FAILED
    }

    /**
     * Progress of the order status subscription. It is held in m_subscribeState and carried across
     * instance-state saves.
     */
    public enum OrderStatusRequest {
        SUBSCRIBED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Bundle keys under which the two enums are saved in onSaveInstanceGuarded and read back in
     * onViewCreatedGuarded.
     */
    private static final String ORDER_ICON_STATUS = "ORDER_ICON_STATUS";
    private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";

    private TextView m_directedExchangeText; // shown when a specific exchange is requested
    /**
     * Order id taken from the arguments, with Long.MAX_VALUE when none was given. orderId() falls
     * back to it when the subscription has no order view id.
     */
    protected Long m_orderId;
    protected OrderStatusRequest m_subscribeState = OrderStatusRequest.SUBSCRIBED;
    private ImageView m_orderStatusLoadingImage;
    private ImageView m_orderStatusCircleBorderImage;
    private ImageView m_orderStatusSubmittedImage;
    private ImageView m_orderStatusFilledImage;
    private ImageView m_orderStatusCancelledImage;
    private OrderIconStatus m_orderIconStatus = OrderIconStatus.NONE;
    /**
     * The animator last started for the icon. tryCancelCurrentOrderIconAnimation nulls it only
     * when it is cancelled while still running.
     */
    private AnimatorSet m_orderIconAnimator = null;
    private View m_directedExchangePanel;

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putSerializable(ORDER_SUBSCRIBE_STATE, m_subscribeState);
        outState.putSerializable(ORDER_ICON_STATUS, m_orderIconStatus);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_orderStatusFailedImage = (ImageView) view.findViewById(R.id.order_status_failed_image);
        m_orderStatusLoadingImage =  (ImageView) view.findViewById(R.id.order_status_loading_image);
        m_orderStatusCircleBorderImage = (ImageView) view.findViewById(R.id.order_status_circle_border_image);
        m_orderStatusSubmittedImage = (ImageView) view.findViewById(R.id.order_status_submitted_image);
        m_orderStatusFilledImage = (ImageView) view.findViewById(R.id.order_status_filled_image);
        m_orderStatusCancelledImage = (ImageView) view.findViewById(R.id.order_status_cancelled_image);

        // A restored status replaces the defaults, so a recreated fragment keeps showing the state
        // it had before.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ORDER_ICON_STATUS)) {
                m_orderIconStatus = (OrderIconStatus) savedInstanceState.getSerializable(ORDER_ICON_STATUS);
            }
            if (savedInstanceState.containsKey(ORDER_SUBSCRIBE_STATE)) {
                m_subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable(ORDER_SUBSCRIBE_STATE);
            }
        }

        // A fresh fragment starts the loading animation. A restored state is instead shown in its
        // final frame through view alpha, without animating. For example, a restored SUBMITTED
        // sets the circle border and the submitted image to 1 and the other images to 0.
        if (m_orderIconStatus == OrderIconStatus.NONE) {
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        } else {
            m_orderStatusLoadingImage.setAlpha(m_orderIconStatus == OrderIconStatus.LOADING ? 1f : 0f);
            m_orderStatusCircleBorderImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusSubmittedImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusCancelledImage.setAlpha(m_orderIconStatus == OrderIconStatus.CANCELLED ? 1f : 0f);
            m_orderStatusFilledImage.setAlpha(m_orderIconStatus == OrderIconStatus.FILLED ? 1f : 0f);
            BaseUIUtil.setVisibleOrGone(m_orderStatusFailedImage, m_orderIconStatus == OrderIconStatus.FAILED);
        }

        m_directedExchangePanel = view.findViewById(R.id.directed_exchange_panel);
        m_directedExchangeText = (TextView) view.findViewById(R.id.directed_exchange_text);
        // Runs after the directed-exchange views are looked up, so subclasses can use them here.
        displayCESIfNeeded();
    }

    /**
     * Deactivates and releases the current subscription, clears it, and builds a new one from the
     * arguments. When there is no subscription, nothing happens.
     */
    public void recreateSubscription() {
        T subscription = (T) getSubscription();
        if (subscription != null) {
            subscription.setActive(false);
            AccountSubscriptionKeys.release(subscription);
            setSubscription(null);
            getOrCreateSubscription(getArguments());
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getSubscription();
        final FragmentActivity activity = activity();
        if (activity != null) {
            // A cancel-time dialog tagged "manualCancelTimeTag" may still exist after recreation.
            // A new OrderCancelAction with this fragment as listener is attached to it, so the
            // dialog's callbacks reach this instance.
            final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
            if (fragment != null) {
                final OrderCancelAction orderCancelAction = new OrderCancelAction(this);
                orderCancelAction.attachDialog((ManualCancelTimeDialog) fragment);
            }
        }

        final Bundle bundle = getArguments();
        m_orderId = bundle != null ? bundle.getLong("cylerel.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        logger().debug("BasePostTradeExperienceFragment.created for orderId=" + m_orderId + ": " + this);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // requireContext throws if the fragment is not attached. Resume happens only while it is
        // attached.
        RecurringInvestmentManager.getInstance().refresh(requireContext());
    }

    /**
     * A new intent resets the icon to its baseline, so the next status update animates from
     * scratch.
     */
    public void onNewIntent() {
        resetAnimation();
    }

    /**
     * Each animated state starts only when it differs from the recorded one, and any running
     * animation is cancelled first. The new status is recorded at the end even when nothing
     * animated. For example, LOADING followed by LOADING keeps the first spinner, while LOADING
     * followed by FILLED cancels the spinner and plays the filled sequence.
     */
    public void updateOrderStatusIcon(final OrderIconStatus orderIconStatus) {
        // The cancelled and failed states zeroed the drawable alpha of the other images. Resetting
        // restores it, so a later status is visible again. It also sets the status to NONE so the
        // switch below does not skip the new state as unchanged.
        if ((m_orderIconStatus == OrderIconStatus.CANCELLED || m_orderIconStatus == OrderIconStatus.FAILED) && (orderIconStatus == OrderIconStatus.LOADING || orderIconStatus == OrderIconStatus.SUBMITTED || orderIconStatus == OrderIconStatus.FILLED)) {
            resetAnimation();
        }

        // Runs on every call. The failed image is visible for FAILED and gone for any other state.
        BaseUIUtil.setVisibleOrGone(m_orderStatusFailedImage, orderIconStatus == OrderIconStatus.FAILED);

        switch (orderIconStatus) {
            case LOADING:
                // Loading
                if (m_orderIconStatus != OrderIconStatus.LOADING) {
                    tryCancelCurrentOrderIconAnimation();
                    // The loading animator has a single target, the loading image.
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_loading_anim);
                    m_orderIconAnimator.setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case SUBMITTED:
                if (m_orderIconStatus != OrderIconStatus.SUBMITTED) {
                    tryCancelCurrentOrderIconAnimation();
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_submitted_anim);
                    // The submitted resource must nest as follows. Child 0 targets the loading
                    // image. Child 1 is a set whose three children target the circle border, the
                    // submitted image and the loading image. Changing this nesting breaks the
                    // casts and indices here.
                    Animator animator0 = m_orderIconAnimator.getChildAnimations().get(0);
                    animator0.setTarget(m_orderStatusLoadingImage);
                    AnimatorSet animatorSet1 = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1);
                    Animator animator10 = animatorSet1.getChildAnimations().get(0);
                    animator10.setTarget(m_orderStatusCircleBorderImage);
                    Animator animator11 = animatorSet1.getChildAnimations().get(1);
                    animator11.setTarget(m_orderStatusSubmittedImage);
                    Animator animator12 = animatorSet1.getChildAnimations().get(2);
                    animator12.setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case FILLED:
                if (m_orderIconStatus != OrderIconStatus.FILLED) {
                    tryCancelCurrentOrderIconAnimation();
                    // Sets the loading image back to zero rotation before the filled sequence
                    // starts.
                    m_orderStatusLoadingImage.setRotation(0);
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_filled_anim);
                    // The filled resource nests two sets. The first targets the loading image
                    // twice and then the circle border. The second targets the loading, submitted
                    // and filled images.
                    AnimatorSet animatorSet0 = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(0);
                    Animator animator00 = animatorSet0.getChildAnimations().get(0);
                    animator00.setTarget(m_orderStatusLoadingImage);
                    Animator animator01 = animatorSet0.getChildAnimations().get(1);
                    animator01.setTarget(m_orderStatusLoadingImage);
                    Animator animator02 = animatorSet0.getChildAnimations().get(2);
                    animator02.setTarget(m_orderStatusCircleBorderImage);
                    AnimatorSet animatorSet1 = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1);
                    Animator animator10 = animatorSet1.getChildAnimations().get(0);
                    animator10.setTarget(m_orderStatusLoadingImage);
                    Animator animator11 = animatorSet1.getChildAnimations().get(1);
                    animator11.setTarget(m_orderStatusSubmittedImage);
                    Animator animator12 = animatorSet1.getChildAnimations().get(2);
                    animator12.setTarget(m_orderStatusFilledImage);
                    m_orderIconAnimator.start();
                }
                break;
            case CANCELLED:
                if (m_orderIconStatus != OrderIconStatus.CANCELLED) {
                    tryCancelCurrentOrderIconAnimation();
                    // These images are hidden by drawable alpha, not view alpha. A later LOADING,
                    // SUBMITTED or FILLED therefore first needs the reset at the top of this
                    // method.
                    m_orderStatusLoadingImage.setImageAlpha(0x00);
                    m_orderStatusSubmittedImage.setImageAlpha(0x00);
                    m_orderStatusCircleBorderImage.setImageAlpha(0x00);
                    m_orderStatusFilledImage.setImageAlpha(0x00);
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.post_trade_order_status_cancelled_anim);
                    Animator animator = m_orderIconAnimator.getChildAnimations().get(0);
                    animator.setTarget(m_orderStatusCancelledImage);
                    m_orderIconAnimator.start();
                }
                break;
            // Hides all five animated images by drawable alpha without starting an animator. For
            // FAILED, the failed image was already made visible above.
            case NONE:
            case FAILED:
                m_orderStatusLoadingImage.setImageAlpha(0x00);
                m_orderStatusSubmittedImage.setImageAlpha(0x00);
                m_orderStatusCircleBorderImage.setImageAlpha(0x00);
                m_orderStatusFilledImage.setImageAlpha(0x00);
                m_orderStatusCancelledImage.setImageAlpha(0x00);
                break;
            default:
                break;
        }

        // Recorded after the switch, so each case compares against the previous state.
        m_orderIconStatus = orderIconStatus;
    }

    /**
     * Cancels only a running animator. A finished one stays referenced until a new animator
     * replaces it.
     */
    private void tryCancelCurrentOrderIconAnimation() {
        if (m_orderIconAnimator != null && m_orderIconAnimator.isRunning()) {
            m_orderIconAnimator.cancel();
            m_orderIconAnimator = null;
        }
    }

    /**
     * Restores the baseline. The loading image is at view alpha 1 and the others at 0, every
     * drawable is back to full alpha, and the status becomes NONE so the next update animates.
     */
    public void resetAnimation() {
        m_orderStatusCircleBorderImage.setAlpha(0);
        m_orderStatusLoadingImage.setAlpha(1);
        m_orderStatusSubmittedImage.setAlpha(0);
        m_orderStatusFilledImage.setAlpha(0);
        m_orderStatusCancelledImage.setAlpha(0);

        m_orderStatusLoadingImage.setImageAlpha(0xFF);
        m_orderStatusSubmittedImage.setImageAlpha(0xFF);
        m_orderStatusCircleBorderImage.setImageAlpha(0xFF);
        m_orderStatusFilledImage.setImageAlpha(0xFF);
        m_orderStatusCancelledImage.setImageAlpha(0xFF);

        m_orderIconStatus = OrderIconStatus.NONE;
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return null;
    }

    @Override
    public Runnable negativeCalBack() {
        return null;
    }

    /**
     * Builds a trades-page intent filtered to this order. The symbol prefers the extended symbol
     * and falls back to the plain one. The order id defaults to Long.MAX_VALUE, as m_orderId does.
     */
    public Intent createViewTradesIntent() {
        final Bundle bundle = getArguments();
        return new ValreDexIntentBuilder(ValreDexPageType.TRADES).setConidExchange(bundle.getString("cylerel.activity.conidExchange", null))
                .setSymbol(bundle.getString("cylerel.activity.symbol.extended", bundle.getString("cylerel.activity.symbol", null)))
                .setSecType(bundle.getString("cylerel.activity.underlying.secType", null))
                .setOrderId(bundle.getLong("cylerel.act.order.orderId", Long.MAX_VALUE))
                .setContract((ContractDetailsData) bundle.getParcelable("cylerel.contractdetails.data"))
                .setFilterByOrder(true)
                .build(getContext());
    }

    public Intent createModifyOrderIntent() {
        // The arguments are copied into a new Bundle, so the overrides below do not change this
        // fragment's own arguments.
        final Bundle bundle = new Bundle(getArguments());
        // The live side and order id from the subscription override the argument values whenever
        // they are known.
        final OrderSide side = getOrderSide();
        if (side != null) {
            bundle.putChar("cylerel.act.contractdetails.orderSide", side.getCode());
        }
        Long orderId = orderIdFromStatusMessage();
        if (orderId != null) {
            bundle.putLong("cylerel.act.order.orderId", orderId);
        }
        final Intent intent = new Intent(getContext(), AppServices.getRouter().orderEditActivity());
        intent.putExtras(bundle);
        // The exit-strategy profit-taker and stop-loss prices are removed, so the edit screen does
        // not receive them.
        intent.removeExtra("cylerel.activity.exit.strategy.profit.taker.price");
        intent.removeExtra("cylerel.activity.exit.strategy.stop.loss.price");
        return intent;
    }

    @Override
    public void updateFromRecord(Record record) {
        // A non-empty exchange on the record marks a directly routed order. The note formats that
        // exchange together with the listing exchange.
        if (StringUtils.isNotEmpty(record.getExchange())) {
            m_directedExchangePanel.setVisibility(View.VISIBLE);
            m_directedExchangeText.setText(ResourceStrings.getFormatted(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.formatExchange(record.getExchange(), record.getListingExchange())));
        } else {
            m_directedExchangePanel.setVisibility(View.GONE);
        }
    }

    @Override
    public Long orderId() {
        Long orderId = orderIdFromStatusMessage();
        // Prefers the live id from the order view and falls back to the id from the arguments.
        return (orderId == null) ? m_orderId : orderId;
    }

    // try to obtain order id from status message
    public Long orderIdFromStatusMessage() {
        T pair = (T) getSubscription();
        OrderView ev = pair != null ? pair.getOrderView() : null;
        return ev != null ? ev.orderId() : null;
    }

    public OrderSide getOrderSide() {
        OrderEntryBase orderPair = (OrderEntryBase) getSubscription();
        final OrderView orderView = orderPair != null ? orderPair.getOrderView() : null;
        OrderSide side = null;
        if (orderView != null) {
            if (orderView.getSide() != null) {
                // The side value is converted to a string and its char is looked up as an
                // OrderSide code. The result stays null when there is no order view or no side.
                side = OrderSide.fromCodeOrNull(StringUtils.parseChar(StringUtils.stringOf(orderView.getSide())));
            }
        }
        return side;
    }

    /**
     * Only show the card if the record is enabled for recurring investment and the feature is enabled.
     *
     * @param record the record
    */
    public boolean showRecurringInvestment(Record record) {
        return (record != null && record.isRecurring()) && RecurringInvestmentManager.getInstance().isEnabled();
    }

    /**
     * Uses getOrCreateSubscription, so a subscription exists before its conid is read. An existing
     * plan for the conid opens directly. Otherwise the post-trade ads setting is switched off
     * first and the flow opens for that conid.
     */
    public void createOrModifyRecurringInvestment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            return;
        }
        int conid = ((OrderEntryBase) getOrCreateSubscription()).getConidExchange().getConid();
        RecurringInvestment riInfo = RecurringInvestmentManager.getInstance().findByConid(conid);
        if (riInfo != null) {
            RecurringInvestmentManager.open(activity, riInfo.getConid(), null);
        } else {
            PersistentConfig.instance.setRecurringInvestmentsPostTradeAds(false);
            RecurringInvestmentManager.open(activity, conid, null);
        }
    }
}
