package config;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.PstKeyData;
import com.connection.auth2.StoredTokenData;

import cylerel.shared.persistent.SharedPersistentStorage;

/**
 * The session store of BaseClient (getAppConfig): reads and clears the secure session token (SST)
 * kept in the shared persistent storage, and makes the permanent-token (PST) key that storage
 * migrates from an old raw key file.
 */
public class AppConfig {

    private static final AppConfig s_instance = new AppConfig();

    public static AppConfig instance() {
        return s_instance;
    }

    /** The screen the account menu opens on (the account activity's class name). */
    public String accountMenuRoute() {
        return app.broker.AppServices.getRouter().accountActivity().getName();
    }

    /** The stored session token, null when none is stored (or the storage is not set up yet). */
    public StoredTokenData readTokensWithMode(LoadedTokenDataList.ReadTokensMode readTokensMode) {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        return storage == null ? null : storage.sstStorage.read();
    }

    public void clear() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            storage.sstStorage.clear();
        }
    }

    public PstKeyData createPstKey(byte[] rawData, String userName, String password) {
        return new PstKeyData(rawData, userName, password);
    }
}
