/*
 * Declares an empty abstract base type with no members of its own.
 */
package cylerel.shared.persistent;

public abstract class PersistentRecord {
}
