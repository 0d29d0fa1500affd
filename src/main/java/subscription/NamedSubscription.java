package subscription;

/** A subscription with a name (for logs and to find it again). */
public interface NamedSubscription {
    String getSubscriptionName();
}
