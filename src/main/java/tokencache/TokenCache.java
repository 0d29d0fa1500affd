package tokencache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import strings.ResourceStrings;
import util.CipherSpec;

/**
 * The push registration kept with the tokens (BaseClient.getTokenCache): the end point (device
 * token), its soft token (SST) and the cipher key the registration returned. Saved in its own
 * preferences file ("token_cache") so a later login finds the registration and skips it.
 */
public class TokenCache implements auth.AuthKeeper {
    public static final String PREFS = "token_cache";
    private static final String END_POINT = "end_point";
    private static final String SST = "sst";
    private static final String KEY = "key";
    private static final String KEY_VERSION = "key_version";

    private LoadedTokenData loadedTokenData;
    private CipherSpec cipherSpec;

    /** The cached registration; read again from the preferences when asked to or when none is cached. */
    public synchronized LoadedTokenData readTokensWithMode(LoadedTokenDataList.ReadTokensMode readTokensMode) {
        if (readTokensMode == LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence || loadedTokenData == null) {
            SharedPreferences prefs = prefs();
            loadedTokenData = null;
            cipherSpec = null;
            if (prefs != null && prefs.contains(END_POINT)) {
                loadedTokenData = new LoadedTokenData(prefs.getString(END_POINT, null), prefs.getString(SST, null));
                String key = prefs.getString(KEY, null);
                if (key != null) {
                    cipherSpec = new CipherSpec(prefs.getInt(KEY_VERSION, 1), Base64.decode(key, Base64.NO_WRAP));
                }
            }
        }
        return loadedTokenData;
    }

    /** The kept registration (read from the preferences when none is cached), null when there is none. */
    @Override
    public synchronized Object getToken() {
        return readTokensWithMode(LoadedTokenDataList.ReadTokensMode.UseCacheTokens);
    }

    public synchronized LoadedTokenData getLoadedTokenData() {
        return loadedTokenData;
    }

    public synchronized void saveRegistration(CipherSpec cipherSpec, String devToken, String sst) {
        this.cipherSpec = cipherSpec;
        loadedTokenData = new LoadedTokenData(devToken, sst);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit()
                    .putString(END_POINT, devToken)
                    .putString(SST, sst)
                    .putString(KEY, cipherSpec == null ? null : Base64.encodeToString(cipherSpec.getKey(), Base64.NO_WRAP))
                    .putInt(KEY_VERSION, cipherSpec == null ? 0 : cipherSpec.version)
                    .apply();
        }
    }

    @Override
    public synchronized void clear() {
        loadedTokenData = null;
        cipherSpec = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = ResourceStrings.context();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
