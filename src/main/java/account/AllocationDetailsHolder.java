package account;

/** What an account or allocation is: its kind and currency. */
public class AllocationDetailsHolder {

    /** How findAccount matches its key. */
    public enum SearchBy { ID, NAME, ALIAS }

    /** The kinds of accounts; each has a bit used in account masks. */
    public enum AllocationType {
        INDIVIDUAL(1L), MASTER(2L), GROUP(16L), PROFILE(64L), MODEL(128L);

        private final long bit;

        AllocationType(long bit) {
            this.bit = bit;
        }

        public long bit() {
            return bit;
        }

        public boolean in(long mask) {
            return (mask & bit) != 0;
        }
    }

    private final AllocationType allocationType;
    private final String currency;

    public AllocationDetailsHolder(AllocationType allocationType, String currency) {
        this.allocationType = allocationType;
        this.currency = currency;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public String getCurrency() {
        return currency;
    }
}
