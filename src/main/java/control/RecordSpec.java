package control;

import app.contract.ConidExchange;

/** What a record is built from: the contract key, its security type code and an optional record key. */
public class RecordSpec {

    private final ConidExchange conidExchange;
    private final String secTypeCode;
    private final String key;

    public RecordSpec(ConidExchange conidExchange, String secTypeCode, String key) {
        this.conidExchange = conidExchange;
        this.secTypeCode = secTypeCode;
        this.key = key;
    }

    public ConidExchange getConidExchange() {
        return conidExchange;
    }

    public String getSecTypeCode() {
        return secTypeCode;
    }

    public String getKey() {
        return key;
    }
}
