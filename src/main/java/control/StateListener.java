package control;

/** Told when the connection/login state changes. */
public interface StateListener {
    void onStateChanged();
}
