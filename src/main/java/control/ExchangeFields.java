package control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fields.FieldIds;

/** The market-data fields that carry a contract's exchange codes (shown when exchange codes are switched on). */
public final class ExchangeFields {
    public static final List<Integer> EXCHANGE_CODES = Collections.unmodifiableList(Arrays.asList(
            FieldIds.EXCHANGE, FieldIds.LISTING_EXCHANGE, FieldIds.PRIMARY_EXCHANGE, FieldIds.SHORT_EXCHANGE));

    private ExchangeFields() {
    }
}
