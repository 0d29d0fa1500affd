/*
 * Abstract marker type with no members, so subclasses inherit only Object.
 */
package cylerel.shared.persistent;

public abstract class KeyBase {
}
