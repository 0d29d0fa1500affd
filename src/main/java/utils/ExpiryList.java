package utils;

import java.util.ArrayList;
import java.util.Collection;

/** A list of texts of an option chain: expiration dates (yyyyMMdd), or the exchanges it is listed on. */
public class ExpiryList extends ArrayList<String> {

    public ExpiryList() {
    }

    public ExpiryList(Collection<String> items) {
        super(items);
    }
}
