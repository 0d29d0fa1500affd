package fields;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import app.broker.ContextChecker;
import app.broker.LaunchIntentProvider;
import app.broker.PlatformExtension;
import app.broker.PortfolioNavigator;
import app.broker.RecordViewer;
import cylerel.activity.orders.orderconditions.ConditionsEditorRequest;
import cylerel.shared.app.BaseTwsPlatform;
import util.SessionData;

/** The platform services the app's bridge provides besides AppServiceLocator. */
public interface ResourceIds {

    ContextChecker getContextChecker();

    Class getCurrentActivityClass();

    RecordViewer getEventTraderRecordViewer();

    LaunchIntentProvider getLaunchIntentProvider();

    PlatformExtension getPlatformExtension();

    PortfolioNavigator getPortfolioNavigator();

    SessionData getSessionInfo();

    void initPlatform(BaseTwsPlatform.PlatformContext context);

    boolean isFeatureDisabled();

    boolean isIbPushExtendedLog();

    void startOrderConditions(Context context, ActivityResultLauncher launcher, ConditionsEditorRequest request);

    void warning(String message);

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
