package accountdata;

/**
 * A subscription that carries the selected account's values (the platform's subscription manager
 * hands out the one registered last).
 */
public interface AccountValues {
}
