package watchlist;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import cylerel.shared.persistent.PersistentWatchlist;

/**
 * The watchlists' cloud file: its key (getCloudFileName of a watchlist name) and content. The cloud
 * copy holds the watchlists in their stored text form (PersistentWatchlist: "$Name,conidEx,..." a line).
 */
public final class WatchlistSerializer {
    private static final String DEFAULT_NAME = "Favorites";

    private WatchlistSerializer() {
    }

    /** The name of the default watchlist (the one whose cloud file tells when the watchlists last changed). */
    public static String getDefaultName() {
        return DEFAULT_NAME;
    }

    /** The cloud file key of a watchlist. */
    public static String getCloudFileName(String name) {
        return "watchlist_" + name + ".xml";
    }

    /** The watchlists of a downloaded cloud file. */
    public static Vector parseXml(byte[] data) {
        return deserialize(new String(data, StandardCharsets.UTF_8));
    }

    /** The watchlists of their stored text. */
    public static Vector deserialize(String text) {
        return new Vector(PersistentWatchlist.parse(text));
    }
}
