package app.keystore;

/** Test hook of KeyStoreAccessor2: reading the key store entry with this alias fails on purpose. */
public final class FailingKey {

    private final String m_alias;

    public FailingKey(String alias) {
        m_alias = alias;
    }

    public String alias() {
        return m_alias;
    }
}
