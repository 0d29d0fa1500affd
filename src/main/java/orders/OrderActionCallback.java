package orders;

/**
 * The answer of an order account check (Control.checkOrderAccount): the error and warning texts to
 * show for ordering in that account (either may be empty) and the account they are about; or a
 * failure.
 */
public interface OrderActionCallback {
    void onMessages(String errorMessage, String warningMessage, String selectedAccount);

    void onFailure(String error);
}
