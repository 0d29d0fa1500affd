package subscriptions;

/** The market-data subscription level of the session, as the server reports it. */
public class SubscriptionState {

    private final String level;

    public SubscriptionState(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
