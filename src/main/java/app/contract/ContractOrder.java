package app.contract;

/** The contract of an order: its key and security type code. */
public class ContractOrder {

    private final ConidExchange conidExchange;
    private final String secTypeCode;

    public ContractOrder(ConidExchange conidExchange, String secTypeCode) {
        this.conidExchange = conidExchange;
        this.secTypeCode = secTypeCode;
    }

    public ConidExchange getConidExchange() {
        return conidExchange;
    }

    public String getSecTypeCode() {
        return secTypeCode;
    }
}
