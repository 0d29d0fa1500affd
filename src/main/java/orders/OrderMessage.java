/*
 * Builds a request for order data in which each field is appended only when the caller supplies
 * it. createOrderMessage captures its arguments in an anonymous subclass whose appendFields writes
 * them in a fixed order, and it builds the message before returning it.
 */
package orders;

import app.contract.ConidExchange;
import fields.AccountFields;
import flags.FlagSet;
import messages.BaseRequest;
import util.StringUtils;

/**
 * Use to create a generic request for order data.
 *
 */
public abstract class OrderMessage extends BaseRequest {

    public static BaseRequest createOrderMessage( final String description0, final ConidExchange conidex, final Long orderId, final OrdersStatusFilter statusFilter, final String symbol, final long sinceTime, final FlagSet conditionFlags, final String orderAction, final String accountId, final LiveOrderStatusFilterFlagType flagType ) {
        // The request type passed to BaseRequest depends on whether accountId is non-blank. A
        // non-null but blank accountId still gives the plain type, yet it is appended as
        // ACCOUNT_ID below.
        BaseRequest message = new OrderMessage( StringUtils.isNotBlank(accountId) ) {
            @Override
            public void appendFields(StringBuffer buffer) {
                // DESCRIPTION0 is passed on unconditionally; every other field below is skipped
                // when its value is absent.
                AccountFields.DESCRIPTION0.appendTo( buffer,description0 );
                if (conidex != null) AccountFields.CONIDEX.appendTo( buffer,conidex.asString() );
                if (orderId != null) AccountFields.ORDER_ID.appendNumber( buffer,orderId );
                if (flagType != null) {
                    FlagSet flags = FlagSet.of( flagType.flagsHolder() );
                    // Flags are sent only when the set derived from flagType has some flag set.
                    if (FlagSet.isSet( flags )) AccountFields.FLAGS.appendTo( buffer,FlagSet.toValue( flags ) );
                }
                if (statusFilter != null && statusFilter.shouldSend()) AccountFields.ORDER_STATUS.appendTo( buffer,statusFilter.value() );
                if (symbol != null) AccountFields.SYMBOL.appendTo( buffer,symbol );
                // A negative sinceTime means no time filter; 0 is still sent.
                if (sinceTime >= 0) AccountFields.SINCE_TIME.appendNumber( buffer,new Long( sinceTime ) );
                // Condition flags are skipped when FlagSet.isSet reports none set.
                if (FlagSet.isSet( conditionFlags )) AccountFields.CONDITION_FLAGS.appendTo( buffer, FlagSet.toValue( conditionFlags ) );
                if (orderAction != null) AccountFields.ORDER_ACTION.appendTo( buffer,orderAction );
                if (accountId != null) AccountFields.ACCOUNT_ID.appendTo( buffer,accountId );
            }
        };
        message.build();
        return message;
    }

    public OrderMessage(boolean firmCode) {
        super( firmCode ? "ll" : "l" );
    }
}
