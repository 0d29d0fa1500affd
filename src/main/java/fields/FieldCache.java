package fields;

/**
 * Builds the names of the market-data field ids (FieldIds.nameOf, used when logging records)
 * once at app start instead of on the first logged record.
 */
public final class FieldCache {

    private FieldCache() {
    }

    public static void init() {
        FieldIds.nameOf(FieldIds.ACCOUNT);
    }
}
