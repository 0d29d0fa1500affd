package utils;

/** A feature the client may support and the server may switch on. */
public interface FeatureFlag {

    boolean isSupported();

    boolean isEnabled();
}
