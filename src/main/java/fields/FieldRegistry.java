package fields;

/**
 * Builds the protocol tags' index (by number and by name, AccountFields) once at app start, so
 * the first messages do not pay for the reflection.
 */
public final class FieldRegistry {

    private FieldRegistry() {
    }

    public static void init() {
        AccountFields.byId(AccountFields.ACCOUNT.getTag());
    }
}
