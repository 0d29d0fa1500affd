/*
 * Builds a "cc" request message for a contract clarification. The contract token and last
 * timestamp are always added, while origin, side, order type, exchange and time in force are added
 * only when set.
 */
package clarification;

import control.OrderSide;

import crypto.ContractClarificationOrigin;

import fields.AccountFields;

import messages.BaseRequest;

import orders.OrderTypeWithFlags;
import orders.TimeInForce;

import util.StringUtils;

import app.contract.ConidExchange;

/**
 * Request for a contract clarification
 */
public class ClarificationRequest extends BaseRequest {

    public ClarificationRequest() {
        super("cc");
    }

    public static ClarificationRequest createRequest(String contractFullName, ContractClarificationOrigin origin, long lastTimestamp,
                                                     OrderSide orderSide, OrderTypeWithFlags orderType, ConidExchange exchange, TimeInForce tif) {
        ClarificationRequest request = new ClarificationRequest();
        request.prepare();
        request.add(AccountFields.CONTRACT_TOKEN.create(contractFullName));
        // ClarificationCache passes 0 here when no timestamp was recorded for the key.
        request.add(AccountFields.LAST_TIMESTAMP.create(lastTimestamp));
        // These checks match the conditions ClarificationCache uses for its cache keys, so a
        // request sent with a side, exchange, order type or time in force matches the key under
        // which its answer is stored.
        if (!StringUtils.isEmptyOrigin(origin)) {
            request.add(AccountFields.ORIGIN.create(origin.origin()));
        }
        if (OrderSide.isSet(orderSide)) {
            request.add(AccountFields.SIDE.createValue(orderSide.getValue()));
        }
        if (!OrderTypeWithFlags.isDefault(orderType)) {
            request.add(AccountFields.ORDER_TYPE.create(orderType.getOrderTypeToken().getCode()));
        }
        if (!ConidExchange.isEmpty(exchange)) {
            request.add(AccountFields.EXCHANGE.create(exchange.getExchange()));
        }
        if (tif != null) {
            request.add(AccountFields.TIME_IN_FORCE.create(tif.getCode()));
        }
        return request;
    }
}
