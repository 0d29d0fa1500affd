package orders;

import fields.AccountFields;
import utils.FieldColumn;

/**
 * These represent the individual fields used in live orders.
 */
public class OrderColumn extends FieldColumn {
    /**
     * Constructing a column registers it in OrderColumns by tag id. A later column with the same
     * tag replaces the earlier one.
     */
    public OrderColumn(String canonicalName, AccountFields.Tag tag) {
        super( canonicalName, tag );
        OrderColumns.register( this );
    }
}
