package cylerel.activity.contractdetails;

import control.ContractInfo;

/**
 * Why a contract cannot be traded now: the reasons the server sends with the record
 * (ContractInfo.tradingIneligibilityReasons), shown one a line.
 */
public final class TradingIneligibility {

    private TradingIneligibility() {
    }

    public static boolean hasReasons(ContractInfo record) {
        return record != null && record.tradingIneligibilityReasons().length > 0;
    }

    public static String formatReasons(String[] reasons) {
        StringBuilder text = new StringBuilder();
        for (String reason : reasons) {
            if (reason == null || reason.trim().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(reason.trim());
        }
        return text.toString();
    }
}
