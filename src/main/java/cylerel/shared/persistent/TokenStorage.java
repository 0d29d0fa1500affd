package cylerel.shared.persistent;

import android.util.Base64;

import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import codec.Decodable;
import codec.Encodable;

/**
 * One stored authentication token (its bytes stay as they came: encrypted for storage). Every
 * change runs the saver, which writes the encoded state to the shared storage.
 * Encoded as user, bytes (Base64), encryption, type, expiry, flags, key id separated by U+001F.
 */
public class TokenStorage implements Encodable, Decodable {

    private static final String SEP = "\u001f";

    public final String logPrefix;
    private final Runnable m_saver;
    private StoredTokenData m_data;

    public TokenStorage(String logPrefix, Runnable saver) {
        this.logPrefix = logPrefix;
        m_saver = saver;
    }

    public synchronized boolean hasToken() {
        return m_data != null;
    }

    /** The stored token, null when none. */
    public synchronized StoredTokenData read() {
        return m_data;
    }

    public void save(StoredTokenData data) {
        synchronized (this) {
            m_data = data;
        }
        m_saver.run();
    }

    public void clear() {
        synchronized (this) {
            m_data = null;
        }
        m_saver.run();
    }

    @Override
    public synchronized String encode() {
        StoredTokenData d = m_data;
        if (d == null) {
            return "";
        }
        TokenByteData bytes = d.getData();
        return String.join(SEP,
                nz(d.getUserName()),
                bytes == null || bytes.getBytes() == null ? "" : Base64.encodeToString(bytes.getBytes(), Base64.NO_WRAP),
                bytes == null || bytes.getEncryption() == null ? "" : bytes.getEncryption().name(),
                d.getType() == null ? "" : d.getType().name(),
                Long.toString(d.getExpireTime()),
                Long.toString(d.getFlags()),
                nz(d.getKeyId()));
    }

    /** Reads the token back; text that is empty or not a stored token leaves no token. */
    @Override
    public synchronized void decode(String encoded) {
        m_data = null;
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        String[] p = encoded.split(SEP, -1);
        if (p.length < 7) {
            return;
        }
        try {
            TokenByteData bytes = p[1].isEmpty() ? null : new TokenByteData(Base64.decode(p[1], Base64.NO_WRAP),
                    p[2].isEmpty() ? null : TokenByteData.ENCRYPTION.valueOf(p[2]));
            XYZSessionTokenType type = p[3].isEmpty() ? XYZSessionTokenType.NONE : XYZSessionTokenType.valueOf(p[3]);
            m_data = new StoredTokenData(p[0].isEmpty() ? null : p[0], bytes, type, Long.parseLong(p[4]), Long.parseLong(p[5]),
                    p[6].isEmpty() ? null : p[6]);
        } catch (IllegalArgumentException e) {
            m_data = null;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return logPrefix + (hasToken() ? read() : "none");
    }
}
