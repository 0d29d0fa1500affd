/*
 * Receives order messages sorted into special and plain orders, plus completion and a final
 * result.
 */
package orders;

import cylerel.shared.activity.orders.OrderResponse;

public interface OrderListener {

  void onSpecialOrder(OpenOrderInfo oi);
  void onPlainOrder(OrderSubmitMessage sm);
  void onComplete();

  void onResult(String message, OrderResponse response);
}
