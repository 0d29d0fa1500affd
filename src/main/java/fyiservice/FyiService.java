package fyiservice;

import java.util.List;

import app.listeners.StatusListener;
import fyidata.ActiveConfigCallback;
import fyidata.AllConfigCallback;
import fyidata.FyiConfiguration;

/**
 * The session's FYI settings requests to the server (the app's session facade provides them).
 */
public interface FyiService {

    void requestAllConfigurations(AllConfigCallback callback);

    void requestActiveConfigurations(ActiveConfigCallback callback);

    /**
     * Saves the active configurations (FyiConfiguration list).
     */
    void saveConfigs(List configurations, StatusListener listener);

    /**
     * Switches push delivery of FYIs for the account.
     */
    void saveNotifyPush(String account, boolean notifyPush, StatusListener listener);

    /**
     * The configuration of that type code in the list, or null.
     */
    static FyiConfiguration findConfiguration(List configurations, String typeCode) {
        if (configurations == null) {
            return null;
        }
        for (Object o : configurations) {
            FyiConfiguration c = (FyiConfiguration) o;
            if (c.getType() != null && c.getType().getCode().equals(typeCode)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds to target a configuration for each type of source that target lacks, switched off and
     * without values, so every type has an entry in both lists.
     */
    static void sync(List target, List source) {
        if (target == null || source == null) {
            return;
        }
        for (Object o : source) {
            FyiConfiguration c = (FyiConfiguration) o;
            if (findConfiguration(target, c.getType().getCode()) == null) {
                FyiConfiguration missing = new FyiConfiguration(c.getType(), c.isEnabled());
                missing.setName(c.getName());
                missing.setSupported(c.isSupported());
                target.add(missing);
            }
        }
    }
}
