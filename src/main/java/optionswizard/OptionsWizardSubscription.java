package optionswizard;

import org.json.JSONObject;

import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The options wizard web app: opened for an underlying (conidExchange), and, from a strategy leg,
 * with the leg's security type and symbol. When the page is loaded it gets these as its "init"
 * message; a back action the user confirmed is sent back to it.
 */
public class OptionsWizardSubscription extends WebDrivenSubscription {
    private String m_conidExchange;
    private String m_legSecType;
    private String m_symbol;

    public OptionsWizardSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setConidExchange(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    public void setLegSecType(String legSecType) {
        m_legSecType = legSecType;
    }

    public void setSymbol(String symbol) {
        m_symbol = symbol;
    }

    @Override
    public String getPageUrl() {
        return "optionswizard.html";
    }

    @Override
    public void onPageLoaded(String appName, Integer version) {
        super.onPageLoaded(appName, version);
        JSONObject init = createMessage("init");
        try {
            init.putOpt("conidex", m_conidExchange);
            init.putOpt("legSecType", m_legSecType);
            init.putOpt("symbol", m_symbol);
        } catch (org.json.JSONException e) {
            logger().err(".onPageLoaded: " + e.getMessage());
        }
        sendToWebApp(init);
    }

    /** Sends the confirmed back action to the web app; nothing when there is none. */
    public void sendBackAction(JSONObject action) {
        if (action != null) {
            sendToWebApp(action);
        }
    }
}
