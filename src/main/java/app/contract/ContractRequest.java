/*
 * Builds a request of type "f" that carries base currency, exchange and sec type code.
 */
package app.contract;

import fields.AccountFields;

import messages.BaseRequest;

public class ContractRequest extends BaseRequest {
    public ContractRequest() {
        super("f");
    }

    public static ContractRequest create(String baseCurrency,
                                 SecType secType,
                                 String exchange) {
        ContractRequest req = new ContractRequest();
        req.initialize();
        req.add(AccountFields.BASE_CURRENCY.with(baseCurrency));
        req.add(AccountFields.EXCHANGE.with(exchange));
        // toString yields the type's code, so STOCK sends "STK".
        req.add(AccountFields.SEC_TYPE.with(secType.toString()));
        return req;
    }
}
