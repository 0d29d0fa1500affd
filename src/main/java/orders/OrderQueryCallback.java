package orders;

/** Takes the reply to an order check (Control.requestOrderCheck): the account's position. */
public interface OrderQueryCallback extends PositionCallback {
}
