/*
 * Keeps the login session's token on the device so that a session can be resumed. saveSessionToken
 * encrypts the current key and session key with the key store and stores them with an expiry
 * timeoutMillis ahead. readTokensWithMode decrypts them back and uses the base class cache while
 * the stored record is unchanged. A stored token can be read only while auto-reconnect is on and
 * its expiry is still ahead, touch moves the expiry forward, and saving happens only for a
 * logged-in session with token storage on.
 */
package tokenauth;

import com.connection.auth2.AuthSession;
import com.connection.auth2.EncryptedToken;
import com.connection.auth2.KeyIdUtils;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PersistentStorage;
import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import control.ControlFlags;

import util.BigNumber;

import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.PersistentData;
import cylerel.shared.persistent.TokenStorage;

import app.broker.AppSessionFacade;

import utils.TaggedLogger;

public class SessionTokenAccessor extends AbstractTokenAccessor {
	/**
	 * Set once at class load to 10 minutes when Zenith is in use and 45 otherwise, and
	 * timeoutMillis is derived at the same time, so 45 gives 2700000 ms. Changing timeoutMinutes
	 * later does not change timeoutMillis.
	 */
	public static int timeoutMinutes = ControlFlags.useZenith() ? 10 : 45;
	public static long timeoutMillis = timeoutMinutes * 60 * 1000L;
	public static String logPrefix = "ST: ";
	public final TaggedLogger tokenLogger;

	/**
	 * Zenith mode accepts only Zenith key types and other modes accept only soft ones; local must
	 * be non-null.
	 */
	public static boolean isTypeSupported(PersistentStorage local) {
		boolean isZenith = ControlFlags.useZenith();
		XYZSessionTokenType type = local.getType();
		return isZenith ? type.isZenith() : type.isSoft();
	}

	public SessionTokenAccessor() {
		super();
		this.tokenLogger = new TaggedLogger(getTokenTag());
	}

	@Override
	public String getTokenName() {
		return "";
	}

	@Override
	public String getTokenTag() {
		return logPrefix;
	}

	@Override
	public void loginImpl(MobileAuthParams mobileAuthParams) {

	}

	public final StoredTokenData readStoredToken(boolean removeIfExpired) {
		// Returns null when auto-reconnect is off, when there is no store or no token, or when the
		// expiry is already past. An expired token is deleted only when removeIfExpired is set, so
		// hasStoredToken can check without side effects.
		if (PersistentConfig.instance.isAutoReconnect()) {
			final TokenStorage persistentStorage = getPersistentStore();
			if (persistentStorage != null && persistentStorage.hasToken()) {
				final StoredTokenData loaded = persistentStorage.read();
				final boolean expired = loaded.getExpireTime() < System.currentTimeMillis();
				if (expired && removeIfExpired) {
					persistentStorage.clear();
				}
				if (!expired)
					return loaded;
			}
		}
		return null;
	}

	/** Marks user activity: a stored session token gets its expiry moved forward. */
	public void touch() {
		// Only a live token is prolonged, and an expired one is neither prolonged nor removed
		// here.
		if (hasStoredToken()) {
			syncTokenTimestamp(getPersistentStore());
		}
	}

	public boolean hasStoredToken() {
		return readStoredToken(false) != null;
	}

	public final void saveSessionToken() {
		PersistentStorage local = AuthSession.getLocalStorage();
		// Without local storage nothing is saved, and any token already stored is left in place.
		if (local == null) {
			tokenLogger.err("saveStKey failed due 'K' isn't available.");
			return;
		}

		// A key of an unsupported type also clears any token already stored.
		if (!isTypeSupported(local)) {
			tokenLogger.log(String.format("saveStKey failed due current 'K' is %s", local.getType()), true);
			clearTokens();
			return;
		}

		final AppSessionFacade app = BaseClient.getInstance();
		byte[] data = null;
		final XYZSessionTokenType type = local.getType();
		String keyId = "";
		// Any failure while encoding or deriving the key id is logged and leaves data null, which
		// leads to the clear-and-log branch below.
		try {
			BigNumber k = local.getKey();
			BigNumber s = AuthSession.getSessionKey();
			data = encodeSessionTokens(k, s, tokenLogger);
			keyId = KeyIdUtils.fromKey(k);
		} catch (Throwable th) {
			tokenLogger.err(String.format("saveStKey failed due broken store-token producing %s", local.getKeyName()), th);
		}

		EncryptedToken encrypted = data != null ? getKeyStore().encrypt(data, type) : null;
		if (encrypted != null) {
			final TokenByteData encryptedStorage = new TokenByteData(encrypted.getBytes(), TokenByteData.ENCRYPTION.STORAGE);
			// The expiry is counted from now, for example now plus 2700000 ms when the timeout is
			// 45 minutes.
			final long expireTime = System.currentTimeMillis() + timeoutMillis;
			long allFlags = local.getFlags();
			// toggles bit 4 of the flags when it is reported as set
			allFlags = PersistentStorage.hasSessionFlag(allFlags) ? allFlags ^ 1 << 4 : allFlags;
			StoredTokenData saveData = new StoredTokenData(app.getUserName(), encryptedStorage, type, expireTime, allFlags, keyId);
			try {
				getPersistentStore().save(saveData);
				if (tokenLogger.extLogEnabled())
					tokenLogger.log(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", local.getKeyName(), saveData));
				// The cache entry holds the unencrypted PC_READY bytes with the same metadata and
				// is keyed by the saved record's hash, so a later read in UseCacheTokens mode
				// skips decryption.
				StoredTokenData decodedTokensData = new StoredTokenData(app.getUserName(),
						new TokenByteData(data, TokenByteData.ENCRYPTION.PC_READY),
						type,
						expireTime,
						allFlags,
						keyId);
				cacheToken(decodedTokensData, saveData);
			} catch (Throwable savePersHandlingErr) {
				// A failed save is only logged, and any token stored earlier is not cleared here.
				tokenLogger.err("saveStKey failed to save \"K\"=" + local.getKeyName(), savePersHandlingErr);
			}
		} else {
			// Reached when encoding failed or the key store returned nothing; the stored token and
			// the cache are dropped so that no stale token remains.
			clearTokens();
			tokenLogger.err("saveStKey failed to save \"K\"=" + local.getKeyName());
		}
	}

	public final TokenStorage getPersistentStore() {
		PersistentData persistence = getPersistence();
		return persistence != null ? persistence.sessionTokenStorage() : null;
	}

	public void saveIfNeeded() {
		// Nothing happens unless the session is logged in, and with token storage off any stored
		// token is cleared instead of being saved.
		if (getControl().isLoggedIn()) {
			if (getApp().isTokenStorageEnabled()) {
				saveSessionToken();
			} else {
				clearTokens();
			}
		}
	}

	/** Forgets the stored session token (BaseClient clears its token stores with clear()). */
	public void clear() {
		clearTokens();
	}

	/** The session has just logged in: its token is kept when token storage is on. */
	public void markLoggedIn() {
		saveIfNeeded();
	}

	@Override
	public void clearTokens() {
		final TokenStorage store = getPersistentStore();
		// The store is cleared only when persistence is available, but the cache is always
		// dropped.
		if (store != null) {
			store.clear();
			getLogger().log("StAccessController.clearTokenData", true);
		}
		clearCache();
	}

	@Override
	public StoredTokenData readTokensWithMode(final LoadedTokenDataList.ReadTokensMode readTokensMode) {
		// readStoredToken(true) deletes an expired token while reading, so an expired record is
		// gone by the time this returns null.
		final StoredTokenData persistedData = readStoredToken(true);
		if (persistedData == null)
			return null;
		StoredTokenData cached = getCachedToken(readTokensMode, persistedData);
		if (cached != null)
			return cached;
		EncryptedToken decrypted = null;
		try {
			decrypted = getKeyStore().decrypt(persistedData.getData(), persistedData.getType());
		} catch (Throwable th) {
			tokenLogger.err("loadInitialTokenData failed to decrypt" + persistedData, th);
		}
		// A failed decrypt returns null but leaves the stored token and the cache untouched.
		if (decrypted == null) {
			return null;
		}

		// The decoded copy keeps the persisted user, type, expiry, flags and key id and only swaps
		// in the decrypted PC_READY bytes.
		final TokenByteData decryptedStorage = new TokenByteData(decrypted.getBytes(), TokenByteData.ENCRYPTION.PC_READY);
		final StoredTokenData decodedTokensData = new StoredTokenData(persistedData.getUserName(),
				decryptedStorage,
				persistedData.getType(),
				persistedData.getExpireTime(),
				persistedData.getFlags(),
				persistedData.getKeyId());
		if (tokenLogger.extLogEnabled())
			tokenLogger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", decodedTokensData));
		cacheToken(decodedTokensData, persistedData);
		return decodedTokensData;
	}
}
