package tokens;

import IBKeyApi.KeyAccessType;

/**
 * Accessor of a second factor key kept on the device (soft token, Zenith key), registered with its
 * factory under its name. Each access to the key is an Operation; a subclass says what an
 * operation does when the key's access ends the session (onLogout).
 */
public abstract class KeyTokenAccessor {
    public final AccessorFactory factory;
    public final String name;

    public KeyTokenAccessor(AccessorFactory factory, String name) {
        this.factory = factory;
        this.name = name;
        if (factory != null) {
            factory.register(name, this);
        }
    }

    /** An access of the given kind to the key of an asset, held under the key handle. */
    public abstract Operation createOperation(KeyAccessType type, String assetId, String keyHandle);

    /** One access to a key of this accessor. */
    public abstract class Operation {
        public final KeyAccessType type;
        public final String assetId;
        public final String keyHandle;

        public Operation(KeyAccessType type, String assetId, String keyHandle) {
            this.type = type;
            this.assetId = assetId;
            this.keyHandle = keyHandle;
        }

        /** The key can no longer be used: the session that relies on it ends. */
        public abstract void onLogout();
    }
}
