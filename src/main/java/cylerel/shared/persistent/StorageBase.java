/*
 * Abstract base class that declares nothing and adds no behavior.
 */
package cylerel.shared.persistent;

public abstract class StorageBase {
}
