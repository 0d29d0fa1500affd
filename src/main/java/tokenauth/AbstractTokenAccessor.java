/*
 * Shared base for token accessors. Subclasses supply the name, the log tag, the login step and how
 * tokens are read and cleared. This class adds a one-entry cache of decoded token data, the login
 * flow and token production. The cache pairs the hash of the persisted record with its decoded
 * form, so an entry is used only while the persisted record hashes the same. produceToken needs
 * AuthSession's local storage to hold a key and reports through a TokenProduceCallback, and
 * syncTokenTimestamp moves a stored token's expiry forward and saves it back.
 */
package tokenauth;

import android.app.Activity;
import android.util.Pair;

import com.connection.auth2.AuthSession;
import com.connection.auth2.BigNumberUtils;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PersistentStorage;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.StoredTokenData;
import com.connection.auth2.XYZSessionTokenType;

import control.Control;

import util.BigNumber;

import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseClient;
import cylerel.shared.auth.token.KeyStoreAccessor;
import cylerel.shared.persistent.PersistentData;
import cylerel.shared.persistent.TokenStorage;

import java.util.Date;

import login.LoginCredentials;

import app.broker.DialogFactory;
import broker.PersistenceProvider;

import utils.DateUtils;
import utils.TaggedLogger;

abstract public class AbstractTokenAccessor {
	public interface TokenProduceCallback {
		void onTokenProduced(BigNumber token, BigNumber model, XYZSessionTokenType type);

		void onTokenError(String msg);
	}

	// hash of the persisted token data paired with its decoded form
	public Pair<Integer, StoredTokenData> cachedToken;

	/**
	 * Both numbers are turned into byte arrays and encoded together by SessionCoding; with logging
	 * on, only a placeholder is logged and never the values.
	 */
	public static byte[] encodeSessionTokens(BigNumber k, BigNumber s, TaggedLogger log) {
		byte[] kBytes = BigNumberUtils.toBytes(k.toByteArray());
		byte[] sBytes = BigNumberUtils.toBytes(s.toByteArray());
		if (AuthSession.isLogEnabled())
			log.log("pc: <hidden>");
		return SessionCoding.encode(kBytes, sBytes);
	}

	public static BaseClient getApp() {
		return BaseClient.getInstance();
	}

	public static Control getControl() {
		return Control.getInstance();
	}

	public KeyStoreAccessor getKeyStore() {
		return getApp().getKeyStore();
	}

	public static PersistentData getPersistence() {
		return PersistenceProvider.getPersistence();
	}

	public static Activity getCurrentActivity() {
		return DialogFactory.getCurrentActivity();
	}

	public final TaggedLogger logger;

	public AbstractTokenAccessor() {
		// getTokenTag is called from this constructor before any subclass constructor body has
		// run, so a subclass's tag must not depend on its own instance fields.
		this.logger = new TaggedLogger(getTokenTag());
	}

	public abstract StoredTokenData readTokensWithMode(LoadedTokenDataList.ReadTokensMode readTokensMode);

	public void logMessage(String msg) {
		logger.log(msg, isDebugEnabled());
	}

	public StoredTokenData readTokens() {
		return readTokensWithMode(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
	}

	public TaggedLogger getLogger() {
		return logger;
	}

	public abstract String getTokenName();

	public abstract String getTokenTag();

	public boolean isDebugEnabled() {
		return AuthSession.isLogEnabled()
				|| AppBuildInfo.isDevBuild();
	}

	public abstract void loginImpl(MobileAuthParams mobileAuthParams);

	public void clearCache() {
		cachedToken = null;
	}

	public StoredTokenData getCachedToken(final LoadedTokenDataList.ReadTokensMode readTokensMode, final StoredTokenData persistedData) {
		// The cached decoded data is returned only in UseCacheTokens mode and only when its stored
		// hash equals the persisted record's hash. Once an entry exists and the mode matches,
		// persistedData must be non-null or hashCode throws.
		if (cachedToken != null && LoadedTokenDataList.ReadTokensMode.UseCacheTokens == readTokensMode && cachedToken.first == persistedData.hashCode()) {
			return cachedToken.second;
		}
		return null;
	}


	public void cacheToken(StoredTokenData decoded, StoredTokenData persisted) {
		// Nothing is cached unless both forms are present, and a new entry replaces the previous
		// one.
		if (decoded != null && persisted != null)
			cachedToken = new Pair<>(persisted.hashCode(), decoded);
	}

	public abstract void clearTokens();

	public boolean isUsable(final LoginCredentials credentials) {
		return !LoginCredentials.isEmpty(credentials) && !LoginCredentials.isInvalid(credentials);
	}

	public void logMessageFlagged(String msg, boolean flag) {
		logger.log(msg, flag);
	}

    public void onLogin(MobileAuthParams params) {
        // With token storage off, any stored tokens are cleared instead of logging in, and any
        // throwable from loginImpl is logged and also clears the tokens.
        if (BaseClient.getInstance().isTokenStorageEnabled()) {
            try {
                loginImpl(params);
            }
            catch (Throwable ex) {
                AbstractTokenAccessor.this.getLogger().err("onLogin: failed to access", ex);
                clearTokens();
            }
        } else {
            clearTokens();
        }
    }

    public void produceToken(final BigNumber model, final TokenProduceCallback callback, final XYZSessionTokenType type) {
        PersistentStorage storage = AuthSession.getLocalStorage();
        // A key in AuthSession's local storage is required; if the storage or its key is missing,
        // the callback gets an error and no token is produced.
        if ((null == storage ? null : storage.getKey()) != null) {
            BigNumber token = null;
            try {
                token = AuthSession.produceToken(getTokenName(), type);
            } catch (IllegalStateException e) {
                callback.onTokenError(e.getMessage());
                return;
            }
            callback.onTokenProduced(token, model, type);
        } else {
            callback.onTokenError("Token produce requested while authorization data is missing!");
        }
    }

    public void produceTokenFromPc(final String pc, final TokenProduceCallback callback, final XYZSessionTokenType type) {
        // pc is parsed as a base-10 number, so "4096" gives 4096, which is handed back as the
        // model together with the produced token.
        BigNumber model = BigNumberUtils.parse(pc, 10, "Failed to parse pc:" + pc);
        this.produceToken(model, callback, type);
    }

    public void resetTokens() {
        clearTokens();
    }

    public void syncTokenTimestamp(TokenStorage store) {
        if (store == null) {
            getLogger().err(String.format("Failed to sync %s token, storage is not available", getTokenName()));
            return;
        }

        // A failure in prolong or save, or a null read since old.prolong then throws inside the
        // try, is only logged.
        StoredTokenData old = store.read();
        try {
            StoredTokenData saveData = old.prolong();
            store.save(saveData);
            logMessageFlagged(String.format("token timestamp prolonged from \"%s\" to \"%s\"", DateUtils.format(new Date(old.getExpireTime())), DateUtils.format(new Date(saveData.getExpireTime()))), true);
        } catch (Throwable ex) {
            getLogger().err("Failed to save tst key!", ex);
        }
    }
}
