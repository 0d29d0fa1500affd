package cylerel.shared.persistent;

import java.util.Objects;

/** Whether the user accepted delayed market data for an account in a region. */
public class DataAvailabilityItem {

    /** Answer while the servers are under maintenance: accepted, for any account and region. */
    public static final DataAvailabilityItem DEFAULT = new DataAvailabilityItem("", "", true);

    public final String accountId;
    public final String region;
    public final boolean available;

    public DataAvailabilityItem(String accountId, String region, boolean available) {
        this.accountId = accountId;
        this.region = region;
        this.available = available;
    }

    public boolean isAccepted() {
        return available;
    }

    public boolean matches(String accountId, String region) {
        return Objects.equals(this.accountId, accountId) && Objects.equals(this.region, region);
    }

    public String describe() {
        return accountId + "/" + region + "=" + available;
    }
}
