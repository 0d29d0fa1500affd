/*
 * Abstract type with an empty body, so it defines no members.
 */
package cylerel.shared.persistent;

public abstract class StorageTemplate {
}
