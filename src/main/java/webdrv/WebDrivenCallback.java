package webdrv;

/**
 * Receives what the server sends for a web-driven request: the reply's data, or the error text.
 */
public interface WebDrivenCallback {
    void onWebDrivenData(String data);

    void onWebDrivenError(String error);
}
