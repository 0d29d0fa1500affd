package cylerel.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import z7.ArrayListAdapter;

/**
 * The stored delayed-market-data answers (DataAvailabilityItem), one per account and region:
 * adding an answer replaces the earlier one of that account and region.
 */
public class StringIds extends ArrayListAdapter {

    public StringIds() {
        super("data_availability");
    }

    @Override
    public void add(Object item) {
        DataAvailabilityItem newItem = (DataAvailabilityItem) item;
        for (Iterator it = getItems().iterator(); it.hasNext(); ) {
            if (((DataAvailabilityItem) it.next()).matches(newItem.accountId, newItem.region)) {
                it.remove();
            }
        }
        super.add(newItem);
    }

    /** The answer for the account and region, null when none. */
    public DataAvailabilityItem find(String accountId, String region) {
        for (Object o : getItems()) {
            DataAvailabilityItem item = (DataAvailabilityItem) o;
            if (item.matches(accountId, region)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public List toList(Object item) {
        DataAvailabilityItem d = (DataAvailabilityItem) item;
        return new ArrayList(Arrays.asList(d.accountId, d.region, Boolean.toString(d.available)));
    }

    @Override
    public Object createUserSet(List values) {
        return new DataAvailabilityItem((String) values.get(0), values.size() > 1 ? (String) values.get(1) : "",
                values.size() > 2 && Boolean.parseBoolean((String) values.get(2)));
    }
}
