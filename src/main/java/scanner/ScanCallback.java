package scanner;

/** Gets where a scan ran (exchange, instrument, location), or its errors. */
public interface ScanCallback {

    void onError(String[] errors);

    void onResult(String exchange, String instrument, String location);
}
