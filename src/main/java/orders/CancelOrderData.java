package orders;

/**
 * What cancelling a live order names: the order's id and the account that holds it
 * (Control.requestOrderCancel sends it as OrderSubmitMessage.forCancel).
 */
public class CancelOrderData {
    public final Long orderId;
    public final String accountId;

    public CancelOrderData(Long orderId, String accountId) {
        this.orderId = orderId;
        this.accountId = accountId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getAccountId() {
        return accountId;
    }
}
