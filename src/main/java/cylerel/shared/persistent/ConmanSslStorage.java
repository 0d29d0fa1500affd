package cylerel.shared.persistent;

import java.util.LinkedHashMap;
import java.util.Map;

import codec.Decodable;
import codec.Encodable;
import cylerel.shared.app.Conman;

/**
 * The connection-manager SSL setting per contract ("conman_ssl" in the shared storage), found by
 * conid or ticker. Encoded one entry a line: conid, ticker, 1/0 separated by U+001F.
 */
public class ConmanSslStorage implements Encodable, Decodable {
    private static final String SEP = "\u001f";

    /** One contract's setting. */
    public static class Entry {
        private final long conid;
        private final String ticker;
        private final Conman.BracketOrderInfo info;

        public Entry(long conid, String ticker, Conman.BracketOrderInfo info) {
            this.conid = conid;
            this.ticker = ticker;
            this.info = info;
        }

        public Conman.BracketOrderInfo getInfo() {
            return info;
        }

        boolean matches(String key) {
            return key.equals(Long.toString(conid)) || key.equals(ticker);
        }
    }

    private final Map<Long, Entry> entries = new LinkedHashMap<>();

    public synchronized void put(long conid, String ticker, Conman.BracketOrderInfo info) {
        entries.put(conid, new Entry(conid, ticker, info));
    }

    /** The entry whose conid or ticker is the key, null when none. */
    public synchronized Entry find(String key) {
        if (key != null) {
            for (Entry e : entries.values()) {
                if (e.matches(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    public synchronized void clear() {
        entries.clear();
    }

    @Override
    public synchronized String encode() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries.values()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.conid).append(SEP).append(e.ticker == null ? "" : e.ticker).append(SEP)
                    .append(e.info != null && e.info.isEnabled() ? "1" : "0");
        }
        return sb.toString();
    }

    /** Lines that are not conid, ticker, flag are skipped. */
    @Override
    public synchronized void decode(String encoded) {
        entries.clear();
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String line : encoded.split("\n")) {
            String[] p = line.split(SEP, -1);
            if (p.length < 3) {
                continue;
            }
            try {
                long conid = Long.parseLong(p[0]);
                entries.put(conid, new Entry(conid, p[1].isEmpty() ? null : p[1], new Conman.BracketOrderInfo("1".equals(p[2]))));
            } catch (NumberFormatException ignored) {
                // not a stored entry
            }
        }
    }
}
