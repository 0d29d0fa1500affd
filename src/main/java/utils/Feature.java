package utils;

/** A switchable feature: offered to this user (available) and turned on (enabled). */
public interface Feature {

    boolean isAvailable();

    boolean isEnabled();
}
