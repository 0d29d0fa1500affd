/*
 * Keeps a static list of OrderDefinition mappers, each pairing an account field descriptor with a
 * build function, and uses it in two directions. populateFromOrder asks every registered mapper to
 * build a field from an OrderDetails and adds the non-null results to an OrderSubmitMessage.
 * populateFromMessage copies each mapper's field straight out of an incoming message body. The
 * static definitions below take part only once passed to register. Each builder reads the
 * OrderDetails getter it names in its code; the pairing is fixed per definition and does not
 * follow matching names.
 */
package orders;

import java.util.ArrayList;
import java.util.List;

import utils.LogUtils;

import util.StringUtils;

import fields.AccountField;
import fields.AccountFields;

import messages.AccountMessage;
import messages.AccountMessageBody;

public abstract class OrderFieldMappings
{
    /**
     * List position decides the order in which fields are added. Duplicates are kept, so a mapper
     * registered twice adds its field twice.
     */
    public static final List mappers = new ArrayList();

    public static void register(OrderDefinition mapper)
    {
        mappers.add(mapper);
    }


    /**
     * Fills CONIDEX from the order's getCurrency value.
     */
    public static final OrderDefinition conidEx = new OrderDefinition("conidex", AccountFields.CONIDEX)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.CONIDEX.of(order.getCurrency());
        }

    };

    /**
     * Fills SWAP_CONIDEX from getAlgoStrategy.
     */
    public static final OrderDefinition swapConidEx = new OrderDefinition("swap_conidex", AccountFields.SWAP_CONIDEX)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.SWAP_CONIDEX.of(order.getAlgoStrategy());
        }
    };

    /**
     * Fills SIDE from getTradeSide.
     */
    public final static OrderDefinition side = new OrderDefinition("side", AccountFields.SIDE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.SIDE.of(order.getTradeSide());
        }
    };

    /**
     * Fills ACCOUNT from getAction.
     */
    public final static OrderDefinition account = new OrderDefinition("account", AccountFields.ACCOUNT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.ACCOUNT.of(order.getAction());
        }
    };

    /**
     * Sends getPriceIncrement as the Period field only when the order is not deferred.
     * cashQuantity below takes the opposite branch, so at most one of the two is built from the
     * same value.
     */
    public final static OrderDefinition size = new OrderDefinition("size", AccountFields.Period)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return order.isDeferSend() ? null : AccountFields.Period.ofValue(order.getPriceIncrement());
        }
    };

    /**
     * Deferred orders send getPriceIncrement as CASH_QUANTITY instead of the Period field above.
     */
    public final static OrderDefinition cashQuantity = new OrderDefinition("cash quantity", AccountFields.CASH_QUANTITY)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return order.isDeferSend() ? AccountFields.CASH_QUANTITY.ofValue(order.getPriceIncrement()) : null;
        }
    };

    /**
     * Fills TIF from getClearingAccount.
     */
    public final static OrderDefinition tif = new OrderDefinition("tif", AccountFields.TIF)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.TIF.of(order.getClearingAccount());
        }
    };

    /**
     * Fills TYPE from getSymbol, which orderExtraAttributes also looks up as an order type code.
     */
    public final static OrderDefinition type = new OrderDefinition("type", AccountFields.TYPE)
    {
        @Override
        public AccountField build(OrderDetails order) {
            return AccountFields.TYPE.of(order.getSymbol());
        }
    };

    /**
     * getAvgFillPrice is converted with LogUtils.toIntegerChecked before it is sent as the
     * DISPLAY_SIZE number.
     */
    public final static OrderDefinition displaySize = new OrderDefinition("display size", AccountFields.DISPLAY_SIZE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.DISPLAY_SIZE.ofNumber(LogUtils.toIntegerChecked(order.getAvgFillPrice()));
        }
    };

    /**
     * LIMIT_PRICE is getOrderPrice passed as a double.
     */
    public final static OrderDefinition limitPrice = new OrderDefinition("limit price", AccountFields.LIMIT_PRICE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.LIMIT_PRICE.ofDouble(order.getOrderPrice());
        }
    };

    /**
     * Sends getLimitPrice as STOP_PRICE only when it is non-null and passes
     * LogUtils.isFiniteValue. Otherwise ofDouble receives null.
     */
    public final static OrderDefinition stopPrice = new OrderDefinition("stop price", AccountFields.STOP_PRICE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.STOP_PRICE.ofDouble(order.getLimitPrice() != null && LogUtils.isFiniteValue(order.getLimitPrice().doubleValue()) ?
                order.getLimitPrice() : null);
        }
    };

    /**
     * Fills OFFSET_AMOUNT from getMinPrice; OFFSET_PERCENT below reads getMaxPrice.
     */
    public final static OrderDefinition offsetAmount = new OrderDefinition("offset amount", AccountFields.OFFSET_AMOUNT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.OFFSET_AMOUNT.ofDouble(order.getMinPrice());
        }
    };

    public final static OrderDefinition offsetPercent = new OrderDefinition("offset percent", AccountFields.OFFSET_PERCENT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.OFFSET_PERCENT.ofDouble(order.getMaxPrice());
        }
    };

    /**
     * Fills TRAILING_AMOUNT from getDynamicPrice; its unit below comes from getClientId.
     */
    public final static OrderDefinition trailingAmount = new OrderDefinition("trailing amount", AccountFields.TRAILING_AMOUNT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.TRAILING_AMOUNT.ofDouble(order.getDynamicPrice());
        }
    };

    public final static OrderDefinition trailingAmountUnit = new OrderDefinition("trailing amount unit", AccountFields.TRAILING_AMOUNT_UNIT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.TRAILING_AMOUNT_UNIT.of(order.getClientId());
        }
    };

    /**
     * START_TIME and END_TIME below are string fields taken from getRouting and getOrderTypeName.
     */
    public final static OrderDefinition startTime = new OrderDefinition("start time", AccountFields.START_TIME)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.START_TIME.of(order.getRouting());
        }
    };

    public final static OrderDefinition endTime = new OrderDefinition("end time", AccountFields.END_TIME)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.END_TIME.of(order.getOrderTypeName());
        }
    };

    /**
     * OUTSIDE_RTH is built with ofValue from getOverrideConstraints.
     */
    public final static OrderDefinition outsideRth = new OrderDefinition("outside_rth", AccountFields.OUTSIDE_RTH)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.OUTSIDE_RTH.ofValue(order.getOverrideConstraints());
        }
    };

    /**
     * Fills OPTION_ACCT from getOptionAccount.
     */
    public final static OrderDefinition optionAcct = new OrderDefinition("option_acct", AccountFields.OPTION_ACCT)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.OPTION_ACCT.of(order.getOptionAccount());
        }
    };

    /**
     * Fills LOCAL_ORDER_ID from getExchange. PARENT_ORDER_ID below reads getExpiryDate, and
     * TOOL_ID reads getOrderKey.
     */
    public final static OrderDefinition localOrderId = new OrderDefinition("local order id", AccountFields.LOCAL_ORDER_ID)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.LOCAL_ORDER_ID.of(order.getExchange());
        }
    };

    public final static OrderDefinition parentOrderId = new OrderDefinition("parent order id", AccountFields.PARENT_ORDER_ID)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.PARENT_ORDER_ID.of(order.getExpiryDate());
        }
    };

    public final static OrderDefinition toolId = new OrderDefinition("tool id", AccountFields.TOOL_ID)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.TOOL_ID.of(order.getOrderKey());
        }
    };

    /**
     * ORDER_ID is sent as a number from getPermId.
     */
    public final static OrderDefinition orderId = new OrderDefinition("order id", AccountFields.ORDER_ID)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.ORDER_ID.ofNumber(order.getPermId());
        }
    };

    /**
     * Fills MODIFY_CHILDREN from getOutsideRthFlag.
     */
    public final static OrderDefinition modifyChildren = new OrderDefinition("modify_children", AccountFields.MODIFY_CHILDREN)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.MODIFY_CHILDREN.ofValue(order.getOutsideRthFlag());
        }
    };

    /**
     * Packs two bits into one number. Bit 1 marks a short sale, and bit 2 marks a stop-family type
     * from getSymbol whose getOrderPrice is exactly Double.MAX_VALUE. A short stop order at that
     * price gives 1 | 2 = 3. With neither condition the value stays 0, and ofNumber is given null
     * instead of 0.
     */
    public final static OrderDefinition orderExtraAttributes = new OrderDefinition("order extra attributes", AccountFields.ORDER_EXTRA_ATTRIBUTES)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            // A null Boolean counts as not a short sale, and the null check comes first so
            // unboxing cannot fail.
            long extraFlags = (order.getShortSale() != null && order.getShortSale()) ? 1 : 0;
            if (OrderTypeToken.STOP_FAMILY_TYPES.contains(OrderTypeToken.findByCode(order.getSymbol())) &&
                    (order.getOrderPrice() != null && order.getOrderPrice() == Double.MAX_VALUE))
            {
                extraFlags |= 2;
            }
            return AccountFields.ORDER_EXTRA_ATTRIBUTES.ofNumber((extraFlags > 0) ? new Long(extraFlags) : null);
        }
    };

    /**
     * Fills LIMIT_PRICE_OFFSET from getStopPrice.
     */
    public final static OrderDefinition limitPriceOffset = new OrderDefinition("limit price offset", AccountFields.LIMIT_PRICE_OFFSET)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.LIMIT_PRICE_OFFSET.ofDouble(order.getStopPrice());
        }
    };

    /**
     * Fills ALLOCATION_METHOD from getOpenCloseFlag; ALLOCATION_PCT_CHANGE below reads
     * getTrailStopPrice.
     */
    public final static OrderDefinition allocationMethod = new OrderDefinition("allocation method", AccountFields.ALLOCATION_METHOD)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.ALLOCATION_METHOD.of(order.getOpenCloseFlag());
        }
    };

    public final static OrderDefinition allocationPctChange = new OrderDefinition("allocation pct. change", AccountFields.ALLOCATION_PCT_CHANGE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.ALLOCATION_PCT_CHANGE.ofDouble(order.getTrailStopPrice());
        }
    };

    /**
     * Fills ORDER_ORIGIN from getFaGroup. MUNI_COMPLIANCE_STR and DECISION_MAKER below read
     * getFaMethod and getTimeInForce.
     */
    public final static OrderDefinition orderOrigin = new OrderDefinition("order_origin", AccountFields.ORDER_ORIGIN)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.ORDER_ORIGIN.of(order.getFaGroup());
        }
    };

    public final static OrderDefinition muniComplianceStr = new OrderDefinition("muni_compliance_str", AccountFields.MUNI_COMPLIANCE_STR)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.MUNI_COMPLIANCE_STR.of(order.getFaMethod());
        }
    };

    public final static OrderDefinition decisionMaker = new OrderDefinition("decision_maker", AccountFields.DECISION_MAKER)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.DECISION_MAKER.of(order.getTimeInForce());
        }
    };

    /**
     * getFirmQuoteOnly is sent only while ControlFlags.priceManagementFlag is enabled at build
     * time. Otherwise the mapper yields null and adds nothing.
     */
    public final static OrderDefinition usePriceManagementAlgo = new OrderDefinition("use_price_management_algo", AccountFields.USE_PRICE_MANAGEMENT_ALGO)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return control.ControlFlags.priceManagementFlag.isEnabled() ?
                AccountFields.USE_PRICE_MANAGEMENT_ALGO.ofValue(order.getFirmQuoteOnly()) : null;
        }
    };

    /**
     * Fills CASH_QUANTITY_VALUE from getStopLimit; CONVERSION_ORDER below reads getHiddenFlag.
     */
    public final static OrderDefinition cashQuantityValue = new OrderDefinition("cash_quantity_value", AccountFields.CASH_QUANTITY_VALUE)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.CASH_QUANTITY_VALUE.ofDouble(order.getStopLimit());
        }
    };

    public final static OrderDefinition conversionOrder = new OrderDefinition("conversion_order", AccountFields.CONVERSION_ORDER)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.CONVERSION_ORDER.ofValue(order.getHiddenFlag());
        }
    };

    /**
     * The null check keeps a missing getOrderQuantity from reaching ofNumber; the cancel time
     * below does the same with getFilledQuantity.
     */
    public final static OrderDefinition manualOrderTime = new OrderDefinition("manual_order_time", AccountFields.MANUAL_ORDER_TIME)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return order.getOrderQuantity() == null ? null :
                AccountFields.MANUAL_ORDER_TIME.ofNumber(order.getOrderQuantity());
        }
    };

    /**
     * Fills HAS_MANUAL_TIME_UI from getETradeOnly.
     */
    public final static OrderDefinition hasManualTimeUi = new OrderDefinition("has_manual_time_ui", AccountFields.HAS_MANUAL_TIME_UI)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.HAS_MANUAL_TIME_UI.ofValue(order.getETradeOnly());
        }
    };

    public final static OrderDefinition manualOrderCancelTime = new OrderDefinition("manual_order_cancel_time", AccountFields.MANUAL_ORDER_CANCEL_TIME)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return order.getFilledQuantity() == null ? null :
                AccountFields.MANUAL_ORDER_CANCEL_TIME.ofNumber(order.getFilledQuantity());
        }
    };

    /**
     * Skipped when getOcaGroup is empty; the params mapper below does the same with getOcaType.
     */
    public final static OrderDefinition algoStrategy = new OrderDefinition("algo_strategy", AccountFields.ALGO_STRATEGY)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return StringUtils.isEmpty(order.getOcaGroup()) ? null :
                AccountFields.ALGO_STRATEGY.of(order.getOcaGroup());
        }
    };

    public final static OrderDefinition algoStrategyParams = new OrderDefinition("algo_strategy_params", AccountFields.ALGO_STRATEGY_PARAMS)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return StringUtils.isEmpty(order.getOcaType()) ? null :
                AccountFields.ALGO_STRATEGY_PARAMS.of(order.getOcaType());
        }
    };

    /**
     * COSTS_STATS is getDisplaySize sent as a number.
     */
    public final static OrderDefinition costsStats = new OrderDefinition("costs stats", AccountFields.COSTS_STATS)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            return AccountFields.COSTS_STATS.ofNumber(order.getDisplaySize());
        }
    };

    /**
     * The JSON payload is sent only when the order carries a non-empty one.
     */
    public final static OrderDefinition jsonPayload = new OrderDefinition("json_payload", AccountFields.JSON_PAYLOAD)
    {
        @Override
        public AccountField build(OrderDetails order)
        {
            // getAuxParams is dereferenced directly, so the order must carry a non-null aux params
            // object, or build throws.
            String s = order.getAuxParams().getText();
            return AccountFields.JSON_PAYLOAD.of(StringUtils.isNotEmpty(s) ? s : null);
        }
    };


    /**
     * For each registered mapper whose tag is present in the tick message body, copies that field
     * unchanged into orderMessage. build is not called here, and tags absent from the body are
     * skipped.
     */
    public static void populateFromMessage(AccountMessage tickMsg, OrderSubmitMessage orderMessage)
    {
        AccountMessageBody body = tickMsg.getBody();
        for (int i=0, n = mappers.size(); i < n; ++i) {
            OrderDefinition od = (OrderDefinition)mappers.get(i);
            AccountFields.FieldDescriptor tag = od.getTag();
            if (tag.has(body))
            {
                orderMessage.addField(tag.getFrom(body));
            }
        }
    }

    /**
     * An all-or-none order is reduced to a single CANCEL_FLAG=true field, and no mapper runs. Any
     * other order gets one field per registered mapper whose build returns non-null, in
     * registration order.
     */
    public static void populateFromOrder( OrderDetails order, OrderSubmitMessage submitMsg )
    {
        if (order.isAllOrNone()) {
            submitMsg.addField(AccountFields.CANCEL_FLAG.of(true));
            return;
        }
        for (int i = 0, n = mappers.size(); i < n; ++i) {
            OrderDefinition od = (OrderDefinition)mappers.get(i);
            AccountField field = od.build(order);
            if (field != null) {
                submitMsg.addField(field);
            }
        }
    }
}
