package cylerel.shared.persistent;

/** What the shared and the per-user storage both do. */
public abstract class BasePersistentStorage {

    public abstract boolean isDemoAllowed();

    /** Writes the table layouts. */
    public abstract void saveLayouts();

    /** Writes the message queue. */
    public abstract void saveMessages();
}
