package cylerel.shared.util;

/**
 * The value arrives untyped, so implementations cast it themselves.
 */
public interface ValueConsumer {

    void accept(Object value);

}
