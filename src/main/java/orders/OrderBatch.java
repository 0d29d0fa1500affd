package orders;

import java.util.ArrayList;
import java.util.List;

import fields.AccountFields;
import messages.AccountMessage;

/**
 * Used as a container to store the details for one or more orders.
 *
 */
public class OrderBatch {

    public final List /*<BaseRequest>*/ orders = new ArrayList();
    public final boolean detailed;

    public OrderBatch( AccountMessage message) {
        // Detailed whenever the DETAILED header is present, whatever its value.
        detailed = AccountFields.DETAILED.readValue(message.getHeader()) != null;
        addOrders( message );
    }

    public boolean isDetailed() {
        return detailed;
    }

    public List /*<BaseRequest>*/ getOrders() {
        return orders;
    }

    /**
     * Appends to the existing orders, so several messages can build up one batch.
     */
    public void addOrders( AccountMessage message ) {
        List /*<BaseRequest>*/ newOrders = OrderColumns.parseOrders( message );
        orders.addAll( newOrders );
    }
}
