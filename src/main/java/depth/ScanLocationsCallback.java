package depth;

import java.util.Map;

/** Gets the scanner locations found (code to name, in order), or the error. */
public interface ScanLocationsCallback {

    void onLocations(Map<String, String> locations);

    void onError(String error);
}
