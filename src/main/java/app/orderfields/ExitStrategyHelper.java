/*
 * Decides whether the exit-strategy action can be offered for an order, and if not, why and how it
 * should be shown. isExitStrategyAllowed is a static pre-check on the order view, side and
 * security type. Its boolean result is passed into exitStrategyAvailability, which combines it
 * with the record's own availability flag, a feature flag, the order status, chart support for the
 * contract, the order type and cash-quantity orders. The first failing check decides the
 * OrderActionSpec that is returned.
 */
package app.orderfields;

import control.Control;
import control.ControlFlags;
import control.OrderSide;
import control.Record;

import util.StringUtils;

import cylerel.activity.orders.OrderActionsViewModel;
import cylerel.activity.orders.PostTradeExperienceFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.AttachOrderHelper;
import cylerel.shared.chart.ChartModel;

import orders.OrderTypeToken;
import orders.OrderView;

import app.contract.SecType;

public abstract class ExitStrategyHelper {

    /**
     * Rejects the order if its view is unavailable, its side is neither buy nor sell, the security
     * is a bag or a fund, or the view already carries a non-empty id. Only an order that passes
     * all five checks returns true.
     */
    public static boolean isExitStrategyAllowed(OrderSide orderSide, OrderView o, SecType secType) {
        if (!o.isAvailable())                     { return false; }

        if (!orderSide.isBuy() && !orderSide.isSell()) { return false; }

        if (SecType.isBag(secType))               { return false; }

        if (StringUtils.isNotEmpty(o.getId()))    { return false; }

        // funds
        return !SecType.isFund(secType);
    }

    /**
     * @return availability of the exit strategy action, with the reason when it is not available
     */
    public static PostTradeExperienceFragment.OrderActionSpec exitStrategyAvailability(final String status,
                                                                                       final boolean isCashQtyOrder,
                                                                                       final OrderTypeToken type,
                                                                                       final Record record,
                                                                                       final Number filled,
                                                                                       final boolean isExitStrategyAllowed
                                                                         ) {

        // Starts as AVAILABLE with no reason and no resource id. If no branch below matches, the
        // spec is returned in this state, with both the reason and the resource id null.
        OrderActionsViewModel.OrderActionAvailability actionAvailability = OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        Integer reasonResId = null;


        String reason = null;
        // The record must be non-null. Its flag is a Boolean, so null (unknown), false and true
        // each take a separate branch below.
        Boolean available = record.getExitStrategyAvailable();

        if (!isExitStrategyAllowed) {
            reason = "exit strategy not allowed for this order";
            actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            reasonResId = R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER;
        } else if (available == null) {
            reason = "unknown exitStrategyAvailable";
            actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
        } else if (!available) {
            reason = "exitStrategy is not available per Record";
            actionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        } else if (!ControlFlags.allowExitStrategy.isEnabled()) {
            reason = "AllowedFeatures: allowExitStrategy not allowed: " + ControlFlags.allowExitStrategy;
            actionAvailability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        } else {

            // A cancelled order blocks the action only if nothing was filled. For example, status
            // "cancelled" with filled 5 skips this branch and goes on to the chart, type and cash
            // checks. With filled null or 0 it stops here. The status comparisons ignore case.
            if (StringUtils.equalsIgnoreCase("Cancelled", status) &&
                    (filled == null || filled.doubleValue() == 0)
                    ) {
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reason = "order is Cancelled";
                reasonResId = R.string.EXIT_STRATEGY_ORDER_CANCELLED;
            } else if (StringUtils.equalsIgnoreCase("Inactive", status)) {
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reason = "order is Inactive";
                reasonResId = R.string.EXIT_STRATEGY_ORDER_INACTIVE;
            } else if (StringUtils.equalsIgnoreCase("Filled", status)) {
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reason = "order is Filled";
                reasonResId = R.string.EXIT_STRATEGY_ORDER_FILLED;
            } else if (!ChartModel.supportsContract(record)) {
                reason = "chart is not supported for contract: sectype=" + record.getSecType() + "; record" + record;
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonResId = R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED;
            } else if (!AttachOrderHelper.isSupportedType(type)) {
                reason = "order Type is not supported: " + type;
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonResId = R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED;
            } else if (isCashQtyOrder) {
                reason = "CashQtyOrder";
                actionAvailability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonResId = R.string.POSTTRADE_TOOLS_NOTSUPPORTED;
            }

            // Only reasons from the status and contract checks in this inner block get the prefix;
            // the earlier branches keep their own text.
            if (reason != null) {
                reason = "exit strategy tool available per record" + " but: " + reason;
            }
        }
        return new PostTradeExperienceFragment.OrderActionSpec(reason, reasonResId, actionAvailability);
    }

}
