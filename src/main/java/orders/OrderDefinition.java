/*
 * Base for a named order field tied to an account tag. Each instance registers itself with
 * OrderFieldMappings from its constructor, and subclasses build an AccountField from OrderDetails.
 */
package orders;

import fields.AccountFields;
import fields.AccountField;

abstract public class OrderDefinition {

    public final String name;
    public final AccountFields.Tag tag;

    public OrderDefinition(final String name, final AccountFields.Tag tag) {
        this.name = name;
        this.tag = tag;
        OrderFieldMappings.register(this);
    }

    public AccountFields.Tag getTag() {
        return tag;
    }

    public abstract AccountField build(final OrderDetails orderDetails);
}
