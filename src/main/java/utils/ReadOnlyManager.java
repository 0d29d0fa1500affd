package utils;

/**
 * The base that utils.ExtendedBase builds on (a class, unlike the record-listener interface control.ReadOnlyManager).
 * No code calls a member of either, so it holds none.
 */
public class ReadOnlyManager {
}
