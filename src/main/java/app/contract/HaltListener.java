package app.contract;

/** Told when the server halts trading in a contract (with its description). */
public interface HaltListener {
    void onHalted(String description);

    /** A disabled listener is not told; the halt is then reported again next time. */
    boolean isEnabled();
}
