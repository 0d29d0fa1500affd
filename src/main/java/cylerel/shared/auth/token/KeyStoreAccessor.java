package cylerel.shared.auth.token;

import android.content.Context;

import com.connection.auth2.EncryptedToken;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import app.keystore.KeyStoreAccessor2;

import core.Logger;

import cylerel.shared.app.BaseTwsPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import utils.TaggedLogger;

/**
 * Protects the auth tokens with the Android key store: one RSA key (alias ALIAS) encrypts every
 * token; the token kind is only logged. An encrypted token carries the SHA-256 of the plain bytes,
 * so a decryption with the wrong key is recognized (null). Without a key store (none on the
 * device, or isKeyStoreDisabled) the bytes are kept as they are, still with their hash.
 */
public class KeyStoreAccessor extends KeyStoreAccessor2 {
    public static final String ALIAS = "cylerel_auth_tokens";

    public boolean isKeyStoreDisabled() {
        return false;
    }

    private boolean useKeyStore() {
        return !isKeyStoreDisabled() && keyStore != null;
    }

    public EncryptedToken encrypt(byte[] data, XYZSessionTokenType type) {
        if (data == null) {
            return null;
        }
        byte[] hash = sha256(data);
        if (!useKeyStore()) {
            return new EncryptedToken(data.clone(), hash);
        }
        try {
            ensureKey(type, BaseTwsPlatform.s_app);
            return new EncryptedToken(encrypt((Object) type, data), hash);
        } catch (Exception e) {
            getLogger().exception("encrypt " + type + " failed", e);
            return null;
        }
    }

    public EncryptedToken decrypt(EncryptedToken token) {
        return decrypt(token, XYZSessionTokenType.NONE);
    }

    public EncryptedToken decrypt(EncryptedToken token, XYZSessionTokenType type) {
        if (token == null || token.getData() == null) {
            return null;
        }
        byte[] plain;
        if (!useKeyStore()) {
            plain = token.getData();
        } else {
            try {
                plain = decrypt((Object) type, token.getData());
            } catch (Exception e) {
                getLogger().exception("decrypt " + type + " failed", e);
                return null;
            }
        }
        if (token.getHash() != null && !Arrays.equals(token.getHash(), sha256(plain))) {
            getLogger().error("decrypt " + type + ": hash mismatch");
            return null;
        }
        return new EncryptedToken(plain, token.getHash());
    }

    /** Stored token bytes: PC_READY bytes are plain, STORAGE bytes are an encrypted token. */
    public EncryptedToken decrypt(TokenByteData data, XYZSessionTokenType type) {
        if (data == null || data.getBytes() == null) {
            return null;
        }
        if (data.getEncryption() == TokenByteData.ENCRYPTION.PC_READY) {
            return new EncryptedToken(data.getBytes(), sha256(data.getBytes()));
        }
        return decrypt(EncryptedToken.fromBytes(data.getBytes()), type);
    }

    /** The key store keeps no per-session state; the key stays for the next start. */
    public void release(Context context) {
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- KeyStoreAccessor2

    @Override
    public Logger createLogger() {
        return new TaggedLogger("KSA");
    }

    /**
     * No fixed date: KeyStoreAccessor2.generateStoreKey takes a positive value as the certificate's
     * end date (now would end it before it starts) and 0 as the default validity of 15 years.
     */
    @Override
    public long getValidityStart(Object keyAccount) {
        return 0;
    }

    @Override
    public void removeKey(Object keyAccount) {
        try {
            deleteKey(aliasOf(keyAccount));
        } catch (Exception e) {
            getLogger().exception("removeKey failed", e);
        }
    }

    /** One key for every token kind. */
    @Override
    public String aliasOf(Object keyAccount) {
        return ALIAS;
    }

    @Override
    public boolean isDebugLoggingEnabled() {
        return false;
    }

    @Override
    public String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    @Override
    public void logError(String message, Throwable ex) {
        if (ex != null) {
            getLogger().exception(message, ex);
        } else {
            getLogger().error(message);
        }
    }
}
