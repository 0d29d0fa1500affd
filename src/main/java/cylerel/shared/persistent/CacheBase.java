/*
 * Empty abstract base type that declares no fields or methods.
 */
package cylerel.shared.persistent;

public abstract class CacheBase {
}
