/*
 * Pairs a contract key with the FieldSet to request; a null set is replaced by an empty one, so
 * fields is never null.
 */
package marketdata;

import fields.FieldSet;

/** One contract of a market-data request: its key ("conid@exchange") and the fields wanted. */
public class MarketDataRecord {

    private final String conidEx;
    private final FieldSet fields;

    public MarketDataRecord(String conidEx, FieldSet fields) {
        this.conidEx = conidEx;
        this.fields = fields == null ? new FieldSet() : fields;
    }

    public String getConidEx() {
        return conidEx;
    }

    public FieldSet getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarketDataRecord && ((MarketDataRecord) o).conidEx.equals(conidEx)
                && ((MarketDataRecord) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        // Only conidEx is hashed while equals also compares fields, so records for one contract
        // with different fields share a hash but stay unequal.
        return conidEx.hashCode();
    }

    @Override
    public String toString() {
        // Joins the key and the FieldSet's text with no separator.
        return conidEx + fields;
    }
}
