/*
 * A NamedCommand named "orders" that builds its LightOrdersCommand base with the given processor
 * and a null second argument.
 */
package orders;

import command.NamedCommand;

public class OrdersCommand extends LightOrdersCommand implements NamedCommand {
    public OrdersCommand(OrderRequestCallback processor) {
        super(processor, null);
    }

    @Override
    public String getName() {
        return "orders";
    }

    @Override
    public String toString() {
        return "OrdersCommand[" + hashCode() + ", processor=" + getProcessor() + "]";
    }
}
