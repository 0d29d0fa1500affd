/*
 * Splits the server's time-in-force string into a fixed, read-only list of codes.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings the server sends: the time-in-force codes it accepts (";"-separated). */
public class ServerSettings {

    private final List<String> tifs;

    public ServerSettings(String tifs) {
        List<String> list = new ArrayList<>();
        if (tifs != null) {
            for (String t : tifs.split(";")) {
                // Blank pieces are dropped and the kept codes are trimmed, so "A; ;B" gives [A,
                // B], and a null string gives an empty list.
                if (!t.trim().isEmpty()) {
                    list.add(t.trim());
                }
            }
        }
        this.tifs = Collections.unmodifiableList(list);
    }

    public List<String> getTifs() {
        return tifs;
    }
}
