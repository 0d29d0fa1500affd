package scandata;

import scanner.ScanParams;

/**
 * A scanner screen's search: the scan to run (ScanParams) and the code of the selected result
 * row (its conid-exchange), kept while the screen's table is made anew; null when none.
 */
public class ScannerParams {
    private final ScanParams m_scan;
    private volatile String m_code;

    public ScannerParams(ScanParams scan) {
        m_scan = scan;
    }

    public ScanParams getScan() {
        return m_scan;
    }

    public String getCode() {
        return m_code;
    }

    /** The expanded row changed: its name (null when none is expanded) is the selected code now. */
    public void updateExpanded(String name) {
        m_code = name;
    }
}
