package chain;

/** Told when a part of an option chain has loaded, or why it could not. */
public interface LoadCallback {

    void onLoaded();

    void fail(String errorMessage);
}
