package cylerel.shared.persistent;

import android.util.Base64;

import com.connection.auth2.PstKeyData;

import codec.Decodable;
import codec.Encodable;

/**
 * The permanent-token (PST) key of the shared storage ("pst_storage"). Every change runs the
 * saver, which writes the encoded state. Encoded as user, key bytes (Base64), password separated
 * by U+001F.
 */
public class PermanentTokenStorage implements Encodable, Decodable {
    private static final String SEP = "\u001f";

    public final String logPrefix;
    private final Runnable m_saver;
    private PstKeyData m_key;

    public PermanentTokenStorage(String logPrefix, Runnable saver) {
        this.logPrefix = logPrefix;
        m_saver = saver;
    }

    public synchronized boolean hasData() {
        return m_key != null && m_key.hasData();
    }

    public void setKey(PstKeyData key) {
        synchronized (this) {
            m_key = key;
        }
        m_saver.run();
    }

    public void clear() {
        setKey(null);
    }

    /** A key without bytes or without its user is dropped. */
    public void validate() {
        boolean invalid;
        synchronized (this) {
            invalid = m_key != null && (!m_key.hasData() || m_key.getUserName() == null || m_key.getUserName().isEmpty());
        }
        if (invalid) {
            clear();
        }
    }

    @Override
    public synchronized String encode() {
        PstKeyData k = m_key;
        if (k == null) {
            return "";
        }
        return String.join(SEP, nz(k.getUserName()), Base64.encodeToString(k.getRawData(), Base64.NO_WRAP), nz(k.getPassword()));
    }

    /** Text that is empty or not a stored key leaves no key. */
    @Override
    public synchronized void decode(String encoded) {
        m_key = null;
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        String[] p = encoded.split(SEP, -1);
        if (p.length < 3) {
            return;
        }
        try {
            m_key = new PstKeyData(Base64.decode(p[1], Base64.NO_WRAP), p[0].isEmpty() ? null : p[0], p[2]);
        } catch (IllegalArgumentException e) {
            m_key = null;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return logPrefix + (hasData() ? m_key : "none");
    }
}
