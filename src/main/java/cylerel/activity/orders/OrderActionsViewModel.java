package cylerel.activity.orders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import control.Record;
import cylerel.app.R;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import orders.OrderView;
import strings.ResourceStrings;
import util.LogSink;

/**
 * The row of order action buttons of the post-trade screen (modify, cancel, exit strategy, alert,
 * duplicate, opposite, recurring investment, option wizard, option chain). The buttons replace the
 * layout's stub; each shows only while its action applies to the order, and runs the listener the
 * screen set for it.
 */
public class OrderActionsViewModel {

    public enum OrderAction {
        MODIFY_ORDER(R.string.EDIT),
        CANCEL_ORDER(R.string.CANCEL_ORDER),
        EXIT_STRATEGY(R.string.EXIT_STRATEGY),
        CREATE_ALERT(R.string.CREATE_ALERT),
        DUPLICATE_ORDER(R.string.DUPLICATE_ORDER),
        OPPOSITE_ORDER(R.string.OPPOSITE_ORDER),
        RECURRING_INVESTMENT(R.string.RI_CREATE_SHORT),
        OPTION_WIZARD(R.string.TOOLBOX_OPTION_WIZARD),
        OPTION_CHAIN(R.string.TOOLBOX_OPTION_CHAIN);

        private final int m_labelId;

        OrderAction(int labelId) {
            m_labelId = labelId;
        }
    }

    /** Whether an action is offered: usable, shown but not usable (with a reason), or not shown. */
    public enum OrderActionAvailability { AVAILABLE, UNAVAILABLE, HIDDEN }

    private final Map<OrderAction, TextView> m_actionViews = new EnumMap<>(OrderAction.class);
    private final LogSink m_logger;

    public OrderActionsViewModel(ViewStub stub, int buttonWidth, LogSink logger) {
        m_logger = logger;
        Context context = stub.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (OrderAction action : OrderAction.values()) {
            TextView button = new TextView(context);
            button.setText(ResourceStrings.getString(action.m_labelId));
            button.setGravity(Gravity.CENTER);
            button.setVisibility(View.GONE);
            if (action == OrderAction.RECURRING_INVESTMENT) {
                // the screen's scroll listener finds the recurring investment button by this id
                button.setId(R.id.recurring_investment_container);
            }
            row.addView(button, new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_actionViews.put(action, button);
        }
        ViewGroup parent = (ViewGroup) stub.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(stub);
            ViewGroup.LayoutParams params = stub.getLayoutParams();
            parent.removeView(stub);
            parent.addView(row, index, params);
        } else if (m_logger != null) {
            m_logger.log("OrderActionsViewModel: the actions stub is not in a layout");
        }
    }

    public void setActionListener(OrderAction action, View.OnClickListener listener) {
        m_actionViews.get(action).setOnClickListener(listener);
    }

    public View getActionView(OrderAction action) {
        return m_actionViews.get(action);
    }

    /** Shows the actions that apply to the order (live order, its contract and the contract's underlying). */
    public void updateOrderActions(OrderView order, Record record, Record underlying) {
        boolean hasOrder = order != null && order.hasOrder();
        boolean active = hasOrder && order.isOrderActive();
        setVisible(OrderAction.MODIFY_ORDER, active && order.isAvailable());
        setVisible(OrderAction.CANCEL_ORDER, active);
        setVisible(OrderAction.EXIT_STRATEGY, hasOrder && Boolean.TRUE.equals(order.isExitStrategyToolAvailable()));
        setVisible(OrderAction.CREATE_ALERT, record != null);
        setVisible(OrderAction.DUPLICATE_ORDER, hasOrder && !Boolean.FALSE.equals(order.isAllowDuplicateOpposite()));
        setVisible(OrderAction.OPPOSITE_ORDER, hasOrder && !Boolean.FALSE.equals(order.isAllowDuplicateOpposite()));
        setVisible(OrderAction.RECURRING_INVESTMENT, record != null && record.isRecurring()
                && RecurringInvestmentManager.getInstance().isEnabled());
        updateLegs(record, underlying);
    }

    /** The option tools open on the contract's underlying: offered once it is known. */
    public void updateLegs(Record contract, Record underlying) {
        setVisible(OrderAction.OPTION_WIZARD, contract != null && underlying != null);
        setVisible(OrderAction.OPTION_CHAIN, contract != null && underlying != null);
    }

    /**
     * The alpha of the "new" badge at the end of the scrolled button row: 1 while the button with
     * that id is hidden to the right, fading to 0 as it scrolls into view (0 when it is not there).
     */
    public float computeBadgeAlpha(int scrollX, int viewId, View scrollView) {
        View target = scrollView.findViewById(viewId);
        if (target == null || target.getVisibility() != View.VISIBLE || target.getWidth() == 0) {
            return 0f;
        }
        int right = target.getRight();
        for (View v = (View) target.getParent(); v != null && v != scrollView; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            right += v.getLeft();
        }
        float hidden = right - (scrollX + scrollView.getWidth());
        return Math.max(0f, Math.min(1f, hidden / target.getWidth()));
    }

    private void setVisible(OrderAction action, boolean visible) {
        m_actionViews.get(action).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
