package tokenauth;

/**
 * The limits of the persistent (PIN or fingerprint protected) token that the authentication info
 * dialog tells the user about: how long the token stays valid, and how many wrong PIN entries
 * drop it.
 */
public final class PersistentTokenAccessor {

	/** The persistent token's lifetime: 30 days, in milliseconds. */
	public static long lifetimeMillis = 30L * 24 * 60 * 60 * 1000;
	/** Wrong PIN entries allowed before the token is dropped. */
	public static int attemptLimit = 3;

	private PersistentTokenAccessor() {
	}
}
