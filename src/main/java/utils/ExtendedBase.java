/*
 * Subclass of ReadOnlyManager that adds no members or behavior.
 */
package utils;

public class ExtendedBase extends ReadOnlyManager {

}
