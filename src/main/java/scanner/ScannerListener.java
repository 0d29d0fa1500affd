package scanner;

/** Gets a scanner reply, or its errors. */
public interface ScannerListener {

    void onError(String[] errors);

    void onResult(ScanResponse response);
}
