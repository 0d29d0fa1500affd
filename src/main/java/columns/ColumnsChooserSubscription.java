package columns;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The column chooser web app: once its page is loaded it gets the table layout to edit (layout id
 * and type) and the sec type of the table's contracts as its "init" message. A new layout reloads
 * the page (restart).
 */
public class ColumnsChooserSubscription extends WebDrivenSubscription {
    private String m_layoutId;
    private String m_layoutType;
    private String m_secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setLayout(String layoutId, String layoutType) {
        m_layoutId = layoutId;
        m_layoutType = layoutType;
    }

    public void setSecType(String secType) {
        m_secType = secType;
    }

    /** Loads the page again, so the web app starts over with the layout set now. */
    public void restart() {
        reloadWebApp();
    }

    @Override
    public void onPageLoaded(String appName, Integer version) {
        super.onPageLoaded(appName, version);
        JSONObject init = createMessage("init");
        try {
            init.putOpt("layoutId", m_layoutId);
            init.putOpt("layoutType", m_layoutType);
            init.putOpt("secType", m_secType);
        } catch (JSONException e) {
            logger().err(".onPageLoaded: " + e.getMessage());
        }
        sendToWebApp(init);
    }
}
