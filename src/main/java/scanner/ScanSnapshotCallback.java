package scanner;

import java.util.List;

/** Gets a scan's contracts ("conid@exchange", in rank order), or its errors. */
public interface ScanSnapshotCallback {

    void onError(String[] errors);

    void onResult(List<String> results);
}
