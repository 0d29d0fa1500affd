package details;

/** A table row's contract details: the record's details text and its security type. */
public class RecordDetails {
    private final String details;
    private final String secType;

    public RecordDetails(String details, String secType) {
        this.details = details;
        this.secType = secType;
    }

    public String getDetails() {
        return details;
    }

    public String getSecType() {
        return secType;
    }

    @Override
    public String toString() {
        return details != null ? details : "";
    }
}
