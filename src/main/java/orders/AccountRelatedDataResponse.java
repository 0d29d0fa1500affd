package orders;

import java.util.List;

/**
 * The JSON_DATA of an account-related-data reply: {"items": [{"key": tag, "value": text}, ...],
 * "flag": boolean}.
 */
public class AccountRelatedDataResponse {
    private List<Item> items;
    private boolean flag;

    public List<Item> getItems() {
        return items;
    }

    public boolean getFlag() {
        return flag;
    }

    /** One value of the account by its tag. */
    public static class Item {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
