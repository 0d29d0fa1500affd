/*
 * Carries the callback of one order-data request: a reply message is parsed into an OrderBatch and
 * handed to the callback's onLoaded, and a failure code goes to its onError.
 */
package orders;

import command.BaseCommand;
import commands.Command;
import commands.MessageCommand;
import messages.AccountMessage;

public class LightOrdersCommand extends BaseCommand implements Command, MessageCommand {

    /**
     * Shared by all instances; nextId reads it and then increments it.
     */
    public static int idCounter;

    public final OrderRequestCallback processor;
    public final String id;

    public LightOrdersCommand(OrderRequestCallback processor,String id) {
        this.processor = processor;
        this.id = id;
    }

    public static String nextId() {
        // Post-increment, so the first id is "0", then "1", and so on.
        return Integer.toString( idCounter++ );
    }

    @Override
    public void onFailure(String errorCode) {
        processor.onError( errorCode );
    }

    @Override
    public void onMessage(AccountMessage message) {
        // OrderBatch parses every order in the message as it is built.
        processor.onLoaded( new OrderBatch( message ) );
    }

    public OrderRequestCallback getProcessor() {
        return processor;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( "OrdersCommandLight[" );
        sb.append( hashCode() );
        sb.append( ", processor=" ).append( processor );
        sb.append( ']' );
        return sb.toString();
    }
}
