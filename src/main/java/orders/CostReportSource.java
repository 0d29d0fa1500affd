package orders;

/**
 * What a close-all-positions order is made of: the account whose positions are closed and, for
 * accounts that must give them, the manual order time and manual cancel time
 * ("yyyyMMdd HH:mm:ss"; null when not given). OrderMessageFactory turns it into the preview,
 * cost report and submit messages.
 */
public class CostReportSource {
    public final String accountId;
    public final String orderTime;
    public final String cancelOrderTime;

    public CostReportSource(String accountId, String orderTime, String cancelOrderTime) {
        this.accountId = accountId;
        this.orderTime = orderTime;
        this.cancelOrderTime = cancelOrderTime;
    }

    @Override
    public String toString() {
        return "CostReportSource[" + accountId + ", orderTime=" + orderTime + ", cancelOrderTime=" + cancelOrderTime + "]";
    }
}
