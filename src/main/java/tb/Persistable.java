package tb;

/**
 * Something whose state is written out as a string.
 */
public interface Persistable {
    String serialize();
}
