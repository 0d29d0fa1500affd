package cylerel.activity.contractdetails;

import app.contract.SecType;

import control.Record;

/**
 * Contract details helpers over a contract's record. The record carries the position of the
 * account it was subscribed for, so the account / allocation given only names that account.
 */
public final class ContractDetailsUtils {

    private ContractDetailsUtils() {
    }

    /** The record's position as the server sent it ("-5" short, "0" none); null when none came. */
    public static String position(Record record, String allocationId) {
        return record != null ? record.position() : null;
    }

    public static String getPosition(Record record, String accountId) {
        return position(record, accountId);
    }

    public static String getPositionQuantity(Record record, String positionKey) {
        return position(record, positionKey);
    }

    public static boolean isDerivative(String secType) {
        return SecType.fromCode(secType).isDerivativeType();
    }

    /** The record allows placing orders: the contract is trading-eligible. */
    public static boolean allowsTrading(Record record) {
        return record != null && record.canTrade();
    }
}
