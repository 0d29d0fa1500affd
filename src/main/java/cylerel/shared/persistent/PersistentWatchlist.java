package cylerel.shared.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ccpcloud.CloudPage;
import conid.ConidKey;
import cylerel.shared.activity.quotes.QuotePageType;

/**
 * A quote page as stored: its kind, name and the contracts on it. Stored as text, one page a line:
 * "$Name,conidEx,conidEx,..." for a watchlist, "#Name,..." for a scanner page ("*" after the kind
 * marks a predefined page); ',' and '%' in names are escaped as %2C and %25.
 */
public class PersistentWatchlist extends CloudPage {

    /** An add to the live list (ImpactQuotesUtils' quick add) marks the page changed, so that its save reaches the cloud. */
    private final List<ConidKey> m_quotes = new ArrayList<ConidKey>() {
        @Override
        public boolean add(ConidKey key) {
            setModified();
            return super.add(key);
        }
    };

    public PersistentWatchlist(String name, QuotePageType pageType, Collection<ConidKey> quotes) {
        super(name, pageType);
        if (quotes != null) {
            m_quotes.addAll(quotes);
        }
    }

    /** A copy with its own contract list. */
    public PersistentWatchlist(PersistentWatchlist other) {
        this(other.name, other.pageType, other.m_quotes);
        predefined = other.predefined;
        modified = other.modified;
        saved = other.saved;
    }

    /** The contracts, in order; the live list. */
    public List<ConidKey> quotes() {
        return m_quotes;
    }

    public Iterable<ConidKey> getQuotes() {
        return m_quotes;
    }

    // ---- text form ----

    private static String escape(String s) {
        return s == null ? "" : s.replace("%", "%25").replace(",", "%2C").replace("\n", "%0A");
    }

    private static String unescape(String s) {
        return s.replace("%0A", "\n").replace("%2C", ",").replace("%25", "%");
    }

    public String serializeOne() {
        StringBuilder sb = new StringBuilder();
        sb.append(pageType == QuotePageType.SCANNER ? '#' : '$');
        if (predefined) {
            sb.append('*');
        }
        sb.append(escape(name));
        for (ConidKey key : m_quotes) {
            sb.append(',').append(key.conidEx());
        }
        return sb.toString();
    }

    /** One page from its line; null for a line that is not a page. */
    public static PersistentWatchlist parseOne(String line) {
        if (line == null || line.length() < 1 || (line.charAt(0) != '$' && line.charAt(0) != '#')) {
            return null;
        }
        QuotePageType type = line.charAt(0) == '#' ? QuotePageType.SCANNER : QuotePageType.WATCHLIST;
        int start = 1;
        boolean predefined = line.length() > 1 && line.charAt(1) == '*';
        if (predefined) {
            start = 2;
        }
        String[] parts = line.substring(start).split(",", -1);
        List<ConidKey> quotes = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                quotes.add(new ConidKey(parts[i]));
            }
        }
        PersistentWatchlist page = new PersistentWatchlist(unescape(parts[0]), type, quotes);
        page.predefined = predefined;
        page.saved = true;
        return page;
    }

    /** The pages as stored text (non-page items are skipped). */
    public static String serialize(List pages) {
        StringBuilder sb = new StringBuilder();
        for (Object o : pages) {
            if (o instanceof PersistentWatchlist) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(((PersistentWatchlist) o).serializeOne());
            }
        }
        return sb.toString();
    }

    /** The pages of the stored text, in order (empty for null or empty text). */
    public static List parse(String text) {
        List pages = new ArrayList();
        if (text == null || text.isEmpty()) {
            return pages;
        }
        for (String line : text.split("\n")) {
            PersistentWatchlist page = parseOne(line);
            if (page != null) {
                pages.add(page);
            }
        }
        return pages;
    }

    public static String encodeList(List pages) {
        return serialize(pages);
    }

    public static List decodeList(String text) {
        return parse(text);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentWatchlist)) {
            return false;
        }
        PersistentWatchlist other = (PersistentWatchlist) o;
        return Objects.equals(name, other.name) && pageType == other.pageType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, pageType);
    }

    @Override
    public String toString() {
        return serializeOne();
    }
}
