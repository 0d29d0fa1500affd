package util;

/** How a registration is encrypted: the scheme version and its key bytes. */
public class CipherSpec {

    public final int version;
    private final byte[] m_key;

    public CipherSpec(int version, byte[] key) {
        this.version = version;
        m_key = key == null ? new byte[0] : key.clone();
    }

    public byte[] getKey() {
        return m_key.clone();
    }
}
