package cylerel.shared.persistent;

/** Marks the storage contracts (PersistentStorage extends it); it adds no members of its own. */
public interface BaseStorage {
}
