package cylerel.shared.persistent;

import java.util.List;
import java.util.Map;

/**
 * The app-wide (not per-user) storage, implemented by SharedPersistentStorage.
 */
public interface PersistentStore {

    /** The store in use (set when the shared storage is installed), null before. */
    final class Current {
        public static volatile PersistentStore instance;

        private Current() {
        }
    }

    /** Writes what the store holds in memory (messages and data-availability answers). */
    static void flush() {
        PersistentStore store = Current.instance;
        if (store != null) {
            store.saveMessages();
            store.saveDataAvailability();
        }
    }

    boolean isSessionActive();

    void resetSession();

    void putMessage(String key, String value);

    void saveFeatureIntro();

    void addAvailabilityItem(String accountId, String region, boolean available);

    DataAvailabilityItem findAvailability(String accountId, String region);

    boolean isDemoAllowed();

    void setTimeZone(String timeZone);

    String getTimeZone();

    void logMdAvailabilityState();

    void setSecondFactorSmsDialog(int state);

    TokenStorage getSstStorage();

    TokenStorage getTstStorage();

    TokenStorage getStStorage();

    void clearTickerCache();

    String getConmanSsl();

    void onOrderUpdate(long conid, String ticker, cylerel.shared.app.Conman.BracketOrderInfo conmanBracketOrderInfo);

    PermanentTokenStorage getPstStorage();

    ConmanSslStorage.Entry getConmanSslEntry(String key);

    void savePricePanelState(cylerel.shared.ui.ScrollablePricePanel.ScrollState scrollState);

    cylerel.shared.ui.ScrollablePricePanel.ScrollState getPricePanelState();

    PreferenceStore getPreferences();

    boolean containsMessage(String key);

    void clearPermanent();

    void addMessageKey(String key);

    void saveMessages();

    Map getMiscUrlsMap();

    void saveMiscUrls(Map urls);

    void markDialogShown(String key);

    void saveQuotes(List list, Runnable runnable);

    void setPersistedInt(int index);

    int getPersistedInt();

    void saveDataAvailability();

    int getSecondFactorSmsDialog();

    boolean hasPstData();

    void saveLayouts();

    boolean containsDialog(String key);

    void clearSessionFlag();

    String getMessage(String key);

    void refreshQuotes(Runnable runnable);

    boolean hasDataAvailability(String accountId, String region);

    List getQuotes();

    conid.ConidKey getTickerEntry(String key);

    /** The delayed-data answer for an account and region (stored by addAvailabilityItem). */
    default void setDataAvailability(String accountId, String region, boolean available) {
        addAvailabilityItem(accountId, region, available);
    }

    /** Writes the data-availability answers. */
    default void save() {
        saveDataAvailability();
    }

    /** A "don't show again" dialog: its key was kept with markDialogShown. */
    default boolean isSuppressed(String key) {
        return containsDialog(key);
    }

    /** The watchlists saved while no user was signed in. */
    default List getFreeUserWatchlists() {
        return getQuotes();
    }
}
