package orders;

/**
 * Base type for the details of an order.
 */
public abstract class OrderDetails2 {}
