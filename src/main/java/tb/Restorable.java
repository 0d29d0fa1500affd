package tb;

/**
 * Something whose state is read back from the string its serialize wrote.
 */
public interface Restorable {
    void load(String data);
}
