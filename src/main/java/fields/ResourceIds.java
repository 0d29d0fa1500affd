package fields;

import app.broker.PlatformExtension;
import util.SessionData;

/** The platform services the app's bridge provides besides AppServiceLocator. */
public interface ResourceIds {

    PlatformExtension getPlatformExtension();

    SessionData getSessionInfo();

    boolean isIbPushExtendedLog();

    void warning(String message);

    /**
     * Called once at app start after FieldServices has the platform services; they need no
     * further set-up.
     */
    static void init() {
    }

    /** The contract id an entry (a CONIDEX or CONID field) names; 0 for other entries. */
    static Integer toId(AccountField entry) {
        if (entry == null || entry.getValue() == null) {
            return 0;
        }
        int tag = entry.getTag();
        if (tag == AccountFields.CONIDEX.getTag() || tag == AccountFields.CONID.getTag()) {
            return app.contract.ConidExchange.parseConid(String.valueOf(entry.getValue()));
        }
        return 0;
    }
}
