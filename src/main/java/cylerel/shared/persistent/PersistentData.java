package cylerel.shared.persistent;

/** The device's persisted token stores (SharedPersistentStorage provides them). */
public interface PersistentData {
    /** Where the session token (ST) is kept. */
    TokenStorage sessionTokenStorage();
}
