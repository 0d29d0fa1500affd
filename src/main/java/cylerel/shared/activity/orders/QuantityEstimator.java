package cylerel.shared.activity.orders;

import control.ContractInfo;

import orders.OrderRulesResponse;

/**
 * The quantity an order for a contract is estimated at before the user gives one: the default
 * quantity its order rules carry (none without a contract or rules).
 */
public final class QuantityEstimator {
    private QuantityEstimator() {
    }

    public static Double estimate(ContractInfo contract, OrderRulesResponse rules) {
        if (contract == null || rules == null) {
            return null;
        }
        return rules.getDefaultQuantity();
    }
}
