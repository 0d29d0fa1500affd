package orders;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This provides the ability to find a specific order type in the list.
 *
 */
public class OrderTypeList extends ArrayList<OrderTypeWithFlags> {

    /**
     * Converts the code to a token, then returns the first entry with that token, or null.
     */
    public OrderTypeWithFlags findByName( String code ) {
        OrderTypeToken token = OrderTypeToken.findByCode( code );
        return findByToken( token );
    }

    public OrderTypeWithFlags findByToken(OrderTypeToken token) {
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            OrderTypeWithFlags orderType = (OrderTypeWithFlags) iterator.next();
            // Tokens are compared by identity, so this relies on tokens being shared instances.
            if (orderType.getOrderTypeToken() == token) return orderType;
        }
        return null;
    }
}
