/*
 * Renders an order's fields as label/value rows spread over three column views for the post-trade
 * screen. populate reads the order view, security type and rules from a subscription and calls one
 * add method per field. Each add method goes through addRow or addRowAuto to addLabelValue, which
 * updates an existing row found by its tag or inflates a new one. New rows go to whichever of the
 * first two columns is shorter. After layout, a listener moves a row to the third column when its
 * text is wider than its view, then rebalances the columns. The three column fields are the only
 * state, and every method reads or changes them.
 */
package app.orderfields;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.GsonBuilder;

import account.Account;
import account.AllocationMethods;

import control.OrderPriceUtils;
import control.OrderSide;
import control.PriceRules;

import utils.DateFormats;

import strings.ResourceStrings;

import util.StringUtils;

import cylerel.activity.orders.PostTradeExperienceSubscription;
import cylerel.activity.orders.orderconditions.ConditionsPayload;
import cylerel.activity.orders.orderconditions.OrderConditionDetails;
import cylerel.app.R;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import utils.NumberUtils;
import cylerel.shared.util.BaseUIUtil;

import java.util.Date;
import java.util.List;

import orders.OrderOrigins;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import orders.TimeInForce;

import utils.LogUtils;

import app.contract.SecType;

public class OrderFieldsLayout {

    /**
     * The constructor looks up all three columns from the inflated order-fields view. clearColumns
     * checks each for null, so a missing id does not fail there.
     */
    public final ViewGroup column1;
    public final ViewGroup column2;
    public final ViewGroup column3;

    public OrderFieldsLayout(View orderFields) {
        column1 = orderFields.findViewById(R.id.order_fields_column_1);
        column2 = orderFields.findViewById(R.id.order_fields_column_2);
        column3 = orderFields.findViewById(R.id.order_fields_column_3);
        // Empties the columns so rows from an earlier inflation are not kept.
        clearColumns();
    }

    public final void addTimeInForce(OrderView o) {
        String tif = StringUtils.stringOf(o.getTifCode());
        addRow(ResourceStrings.getString(R.string.TIF), TimeInForce.lookup(tif, true).getDescription());
    }

    public final void addTrailingAmount(OrderView o, OrderRulesResponse rules) {
        Object trailingAmount = o.getTrailingAmt();
        if (trailingAmount != null) {
            Object trailingCurrency = o.getTrailingAmtUnit();

            if (trailingAmount instanceof Double && rules != null) {
                OrderPriceUtils orderPriceUtils = rules.getPriceRules().findByPrice((Double) trailingAmount);
                trailingAmount = StringUtils.stringOf(orderPriceUtils);
            } else {
                trailingAmount = StringUtils.stringOf(trailingAmount);
            }

            addRow(ResourceStrings.getString(R.string.TRAILING_AMOUNT), trailingAmount + " " + StringUtils.stringOf(trailingCurrency));
        }
    }

    /**
     * Updates the value of the row tagged with the given label in the given column, or adds a new row to that column
     * if there is none yet.
     */
    public final void addLabelValue(ViewGroup column, String labelText, String valueText, String label) {
        // Rows are found by tag: the value view is tagged with label and the label view with label
        // + "_lb". Re-adding the same tag replaces the value text only, and the label text is left
        // as it was.
        TextView labelView, valueView;

        valueView = column.findViewWithTag(label);
        labelView = column.findViewWithTag(label+"_lb");
        if (valueView != null) {
            valueView.setText(valueText); // just change the value
        } else {
            // add a new row to the column
            View row = LayoutInflater.from(column.getContext()).inflate(R.layout.post_trade_label_value, null);

            labelView = row.findViewById(R.id.label);
            labelView.setTextAppearance(R.style.oe_post_trade_ord_field_label);
            labelView.setText(labelText);
            labelView.setTag(label+"_lb");

            valueView = row.findViewById(R.id.value);
            valueView.setTextAppearance(R.style.oe_post_trade_ord_field_value);
            valueView.setTag(label);
            valueView.setText(valueText);

            column.addView(row);

            // Applies the gap as top and bottom margin after addView, once the row has layout
            // params from its column.
            int gap = ResourceStrings.getDimen(R.dimen.post_trade_experience_order_fields_gap);
            ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
            labelParams.topMargin = gap;
            labelParams.bottomMargin = gap;
        }

        // Check for the case where the value of the field does not fits in a row, in which move this field to the third column.
        if (column != column3) {
            moveIfNoSpace(column, labelText, valueText, label, valueView);
            moveIfNoSpace(column, labelText, valueText, label, labelView);
        }
    }

    public final void addRow(String labelText, String valueText) {
        // Uses the label text itself as the tag, so two rows with the same text share one row.
        addRowAuto(labelText, valueText, labelText);
    }


    /**
     * Replaces the value of an existing row with the same label in any column; otherwise adds a new row to the
     * smaller of the first two columns.
     */
    public final void addRowAuto(String labelText, String valueText, String label) {
        // Existing rows are searched in the order column2, column1, column3. The first column
        // holding the tag is updated in place.
        ViewGroup column = null;

        if (column == null && column2.findViewWithTag(label) != null) {
            column = column2;
        }
        if (column == null && column1.findViewWithTag(label) != null) {
            column = column1;
        }
        if (column == null && column3.findViewWithTag(label) != null) {
            column = column3;
        }
        if (column == null) {
            // A new row goes to column2 only when it has strictly fewer rows, so ties go to
            // column1. Starting empty, rows alternate: column1 (0 vs 0), column2 (0 < 1), column1
            // (1 vs 1), and so on.
            if (column2.getChildCount() < column1.getChildCount()) {
                column = column2;
            } else {
                column = column1;
            }
        }
        addLabelValue(column, labelText, valueText, label);
    }

    // Moves a lone row of the side columns to the third column, or one row between the side columns when their sizes differ by more than one
    public final void rebalanceColumns() {
        // Here "left" counts column2 and "right" counts column1.
        int leftChildCount = column2.getChildCount();
        int rightChildCount = column1.getChildCount();

        if (rightChildCount == 0 && leftChildCount == 1) {
            View row = column2.getChildAt(0);
            column2.removeView(row);
            column3.addView(row);
        } else if (rightChildCount == 1 && leftChildCount == 0) {
            View row = column1.getChildAt(0);
            column1.removeView(row);
            column3.addView(row);
        } else if (rightChildCount > 0 && rightChildCount > leftChildCount && rightChildCount - leftChildCount > 1) {
            View row = column1.getChildAt(0);
            column1.removeView(row);
            column2.addView(row);
        } else if (leftChildCount > 0 && leftChildCount > rightChildCount && leftChildCount - rightChildCount > 1) {
            View row = column2.getChildAt(0);
            column2.removeView(row);
            column1.addView(row);
        }
    }

    public void clearColumns() {
        if (column2 != null) {
            column2.removeAllViews();
        }
        if (column1 != null) {
            column1.removeAllViews();

        }
        if (column3 != null) {
            column3.removeAllViews();
        }
    }

    public final void moveIfNoSpace(final ViewGroup parent, final String labelText, final String valueText, final String label, final TextView tv) {
        // The listener must be on the row's observer, and a dead observer cannot take one, so the
        // method returns at once.
        final ViewTreeObserver observer = ((View) tv.getParent()).getViewTreeObserver();

        if (!observer.isAlive()) return;

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Layout can run before the view has a size. The check waits until the width is
            // positive and only then removes the listener, so the measuring is done once.
            @Override public void onGlobalLayout() {
                final int columnWidth = tv.getWidth();
                if (columnWidth > 0 && observer.isAlive()) {
                    // remove the listener in order to not invoke it again several times.
                    observer.removeOnGlobalLayoutListener(this);

                    // Needed width is the measured text plus horizontal padding. For example, text
                    // of 180 px with 8 px padding each side needs 196 px. In a 150 px view that
                    // moves the row.
                    final float width_ = tv.getPaint().measureText(tv.getText().toString());
                    float neededWidth = width_ + tv.getPaddingLeft() + tv.getPaddingRight();
                    // the text has been measured at this point
                    if (neededWidth > columnWidth) {
                        if (getColumn3(OrderFieldsLayout.this) != tv.getParent()) {
                            // The whole row (the text view's parent) is removed from its column
                            // and rebuilt in column3 through addLabelValue, which does not
                            // register another listener for column3. The remaining columns are
                            // then rebalanced.
                            parent.removeView((View) tv.getParent());
                            addFieldTo(OrderFieldsLayout.this, getColumn3(OrderFieldsLayout.this), labelText, valueText, label);
                            rebalance(OrderFieldsLayout.this);
                        } else {
                            LogUtils.logWarning("prepareListenerToDetectNoEnoughSpace:"+labelText+"|"+valueText +" already moved.");
                        }
                    }
                }
            }
        });
    }

    public final void addAccount(Account a) {
        if (a != null) {
            String accountId = a.getAccountId();
            addRow(ResourceStrings.getString(R.string.ACCOUNT), accountId);
        }
    }

    public final void addAction(OrderSide side, boolean isFilled) {
        // A filled order takes the side's buy-action text, and any other order takes its
        // sell-action text.
        String action = isFilled ? side.getBuyAction() : side.getSellAction();
        addRow(ResourceStrings.getString(R.string.ACTION), action);
    }

    public final void addAlgorithm(OrderView o) {
        String algorithm = o.getAlgoStrategy();
        if (StringUtils.isNotEmpty(algorithm)) {
            addRow(ResourceStrings.getString(R.string.ALGORITHM), algorithm);
        }
    }

    public final void addAllocationMethod(OrderView o) {
        Object oAllocationMethod = o.getAllocationMethod();
        if (oAllocationMethod != null) {
            final String allocationMethod = oAllocationMethod instanceof AllocationMethods ? ((AllocationMethods) oAllocationMethod).getDisplayValue() : StringUtils.stringOf(oAllocationMethod);
            addRow(ResourceStrings.getString(R.string.ALLOCATION_METHOD), allocationMethod);
        }
    }

    public final void addDisplay(OrderView o) {
        Object displaySize = o.getDisplay();
        String display;
        // not Double
        if (displaySize != null && !(displaySize instanceof Double)) {
            display = StringUtils.stringOf(displaySize);
        } else {
            display = NumberUtils.formatDouble((Double) displaySize);
            // not formatted
            if (display == null && displaySize != null) {
                display = displaySize.toString();
            }
        }
        addRow(ResourceStrings.getString(R.string.DISPLAY), display);
    }

    /**
     * The order of these calls sets where rows land, because each new row fills the shorter side
     * column and ties go to column1. isFilled and side are derived once here and shared by the
     * action and quantity rows.
     */
    public void populate(PostTradeExperienceSubscription postTradeSubscription) {
        OrderView o = postTradeSubscription.getOrderView();
        final boolean isFilled = StringUtils.equalsIgnoreCase("Filled", StringUtils.stringOf(o.getOrdStatus()));
        final OrderSide side = OrderSide.fromCode(StringUtils.stringOf(o.getSide()));
        SecType secType = postTradeSubscription.getSecType();

        Object orderType = o.getOrderType();

        OrderTypeToken orderTypeToken = null;
        // Only OrderTypeWithFlags gives a token. For any other type the token stays null, so the
        // order type is shown as raw text and no price or trigger rules apply.
        if (orderType instanceof OrderTypeWithFlags) {
            orderTypeToken = ((OrderTypeWithFlags) orderType).getOrderTypeToken();
        }

        OrderRulesResponse rules = postTradeSubscription.getOrderRules();

        /* populate order fields */
        addAction(side, isFilled);
        addQuantity(o, isFilled, rules, secType, side);
        addAlgorithm(o);

        addOrderType(orderTypeToken, orderType);

        addPrice(o, rules, orderTypeToken);
        addStopPrice(o, rules, orderTypeToken);

        addTimeInForce(o);
        addDisplay(o);

        addOutsideRth(o);
        addUsePriceManagement(o);
        addTrailingAmount(o, rules);
        addRelOffset(o);
        addRelPrcOffset(o, rules);

        addManualOrderTime(o);
        // The cast assumes the view's account is an Account or null; addAccount skips null.
        Account account = (Account) o.getAccount();
        addAccount(account);

        addAllocationMethod(o);

        addOriginator(o);

        addConditions(o);
    }

    public final void addPrice(OrderView o, OrderRulesResponse rules, OrderTypeToken orderTypeToken) {
        // A mid-price order always gets a price-cap row, showing the NONE text when no limit is
        // set. Other types show a limit row only when a limit exists.
        if (StringUtils.equalsSafe(orderTypeToken, OrderTypeToken.MIDPRICE)) {
            Object limitPrice = o.getLimit();
            String priceFormatted;
            priceFormatted = limitPrice != null ? StringUtils.stringOf(limitPrice) : ResourceStrings.getString(R.string.NONE);
            addRow(ResourceStrings.getString(R.string.PRICE_CAP), priceFormatted);
        } else {
            Object limitPrice = o.getLimit();
            String priceFormatted;
            if (limitPrice != null) {
                if (limitPrice instanceof Double && rules != null) {
                    // A Double limit is formatted by the price rule matched for it when rules are
                    // present. If no rule matches, or the value is not a Double, its plain string
                    // is used.
                    OrderPriceUtils rule = rules.getPriceRules().findByPrice((Double) limitPrice);
                    priceFormatted = rule != null ? rule.toString() : StringUtils.stringOf(limitPrice);
                } else {
                    priceFormatted = StringUtils.stringOf(limitPrice);
                }
                addRow(ResourceStrings.getString(R.string.LIMIT_PRICE), priceFormatted);
            }
        }
    }

    public final void addManualOrderTime(OrderView o) {
        Object oManualOrderTime = o.getManualOrderTime();
        if (oManualOrderTime != null) {
            // The value is parsed as epoch milliseconds. A parse failure leaves it at 0, and 0,
            // negative or max values add no row.
            long manualOrderTime = 0;
            try {
                manualOrderTime = Long.parseLong(StringUtils.stringOf(oManualOrderTime));
            } catch (Exception ignored){}
            if (!LogUtils.isZeroOrMaxLong(manualOrderTime) && manualOrderTime > 0) {
                Date date = new Date(manualOrderTime);

                String day = DateFormats.DATE.format(date);
                String time = DateFormats.TIME.format(date);
                addRow(ResourceStrings.getString(R.string.MANUAL_ORDER_TIME), day + " " + time);
            }
        }
    }

    public final void addOriginator(OrderView o) {
        Object origin = o.getOriginator();
        if (origin != null) {
            String originName = null;

            // A Character, or a one-character String, is looked up as an origin code. If there is
            // no name for it, or the value has any other form, the value's string is shown.
            if (origin instanceof Character) {
                originName = OrderOrigins.getOriginName((Character) origin);
            } else if (origin instanceof String && origin.toString().length() == 1) {
                originName = OrderOrigins.getOriginName(origin.toString().charAt(0));
            }

            if (originName == null) {
                originName = StringUtils.stringOf(origin);
            }

            addRow(ResourceStrings.getString(R.string.ORDER_ORIGINATOR), originName);
        }
    }

    public final void addConditions(OrderView o) {
        Object conditions = o.getConditions();
        if (StringUtils.isNullOrEmpty(conditions)) return;

        // The conditions value is parsed as JSON with Gson into a ConditionsPayload. The row shows
        // only the cancel-or-submit wording and the number of conditions; for example, two submit
        // conditions give SUBMIT_IF text followed by " 2".
        ConditionsPayload payload = new GsonBuilder().create().fromJson(StringUtils.stringOf(conditions), ConditionsPayload.class);

        OrderConditionDetails details = payload.getDetails();

        List<?> conditionList = details.getConditionList();
        // An empty or missing condition list adds no row.
        if (CollectionUtils.isEmpty(conditionList)) return;

        String cancelBasedOn = details.isCancelOrder() ? ResourceStrings.getString(R.string.CANCEL_IF) : ResourceStrings.getString(R.string.SUBMIT_IF);

        String text = cancelBasedOn + ' ' + conditionList.size();
        text = BaseUIUtil.normalizeSpaces(text).toString();

        addRow(ResourceStrings.getString(R.string.CONDITIONS), text);
    }

    public final void addOrderType(OrderTypeToken orderTypeToken, Object orderType) {
        // The token's description is used when a token exists, and otherwise the raw order type
        // text.
        String type = orderTypeToken != null ? orderTypeToken.getDescription() : StringUtils.stringOf(orderType);
        addRow(ResourceStrings.getString(R.string.ORDER_TYPE), type);
    }

    public final void addOutsideRth(OrderView o) {
        Object oOutsideRth = o.getOutsideRth();
        // The row is added only for Boolean.TRUE. False or other values add nothing.
        if (oOutsideRth != null && StringUtils.equalsSafe(Boolean.TRUE, oOutsideRth)) {
            addRow(ResourceStrings.getString(R.string.OUTSIDE_RTH), ResourceStrings.getString(R.string.YES));
        }
    }

    public final void addUsePriceManagement(OrderView o) {
        Object oUsePriceManagement = o.getUsePriceManagementAlgo();
        if (oUsePriceManagement != null && StringUtils.equalsSafe(Boolean.TRUE, oUsePriceManagement)) {
            addRow(ResourceStrings.getString(R.string.USE_PRICE_MANAGEMENT_ALGO), ResourceStrings.getString(R.string.YES));
        }
    }

    public final void addQuantity(OrderView o, boolean isFilled, OrderRulesResponse rules, SecType secType, OrderSide side) {
        // Cumulative fill and total size are cast to Number, so other value types would fail here.
        final Number filled = (Number) o.getCumFill();
        final boolean isCashQtyOrder = LogUtils.boolOrDefault(o.isCashQuantity(), false);
        final Number total = (Number) o.getTotalSize();
        // For a filled order, the filled quantity may be shown instead of the total
        Number qty = isFilled && total != null && LogUtils.isZeroOrMax(total.doubleValue()) && filled != null ? filled : total;

        String formatted = OrderRulesResponse.formatQuantity(
                qty != null ? qty.doubleValue() : 0,
                false,
                rules != null ? rules.getQuantityUnit() : null,
                secType,
                rules != null ? rules.getQuantityLabel() : "",
                isCashQtyOrder,
                side.getCode(),
                false,
                rules != null ? rules.getQuantityPrecision() : null
        );

        String qtyMessage = rules != null ? rules.getQuantityMessage() : null;
        final String quantityLabel = StringUtils.isNotEmpty(qtyMessage) ? qtyMessage : ResourceStrings.getString(R.string.QUANTITY);
        // The displayed label may be the rules' quantity message, but the tag is always the
        // QUANTITY string, so later calls update the same row.
        addRowAuto(quantityLabel, formatted, ResourceStrings.getString(R.string.QUANTITY));
    }

    public final void addRelOffset(OrderView o) {
        Object oRelOffset = o.getOffsetAmt();
        if (oRelOffset != null) {
            addRow(ResourceStrings.getString(R.string.REL_OFFSET), StringUtils.stringOf(oRelOffset));
        }
    }

    public final void addRelPrcOffset(OrderView o, OrderRulesResponse rules) {
        Object oRelPrcOffset = o.getOffsetPct();
        if (oRelPrcOffset != null) {
            String prcOffsetFormatted = StringUtils.stringOf(oRelPrcOffset);
            if (oRelPrcOffset instanceof Double) {
                // Without rules, default price rules are used here, unlike the limit, stop and
                // trailing rows.
                PriceRules priceRules = rules != null ? rules.getPriceRules() : null;
                if (priceRules == null) priceRules = PriceRules.defaultRules();
                OrderPriceUtils rule = priceRules.findByPrice((Double) oRelPrcOffset);
                if (rule != null) {
                    prcOffsetFormatted = rule.toString();
                }
            }
            addRow(ResourceStrings.getString(R.string.REL_PRC_OFFSET), prcOffsetFormatted);
        }
    }

    public final void addStopPrice(OrderView o, OrderRulesResponse rules, OrderTypeToken orderTypeToken) {
        Object oStopPrice = o.getStopPrice();
        if (oStopPrice != null) {

            String label = ResourceStrings.getString(R.string.STOP_PRICE);
            // Order types that use a trigger price are labelled as trigger price. The tag stays
            // STOP_PRICE, so either label maps to the same row.
            if (OrderEntryDataHolder.usesTriggerPrice(orderTypeToken)) {
                label = ResourceStrings.getString(R.string.TRIGGER_PRICE);
            }

            OrderPriceUtils stopRule = oStopPrice instanceof Double && rules != null ? rules.getPriceRules().findByPrice((Double) oStopPrice) : null;
            String formatted = stopRule != null ? stopRule.toString() : StringUtils.stringOf(oStopPrice);
            addRowAuto(label, formatted, ResourceStrings.getString(R.string.STOP_PRICE));
        }
    }

    /**
     * These static helpers give the layout listener in moveIfNoSpace access to column3,
     * addLabelValue and rebalanceColumns of this layout.
     */
    public static ViewGroup getColumn3(OrderFieldsLayout orderFieldsLayout) {
        return orderFieldsLayout.column3;
    }

    public static void addFieldTo(OrderFieldsLayout orderFieldsLayout, ViewGroup column, String label, String value, String tag) {
        orderFieldsLayout.addLabelValue(column, label, value, tag);

    }

    public static void rebalance(OrderFieldsLayout orderFieldsLayout) {
        orderFieldsLayout.rebalanceColumns();
    }
}
