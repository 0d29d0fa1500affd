package optionswizard;

import android.app.Activity;

import org.json.JSONObject;

import control.Control;
import control.Record;
import control.RecordListener;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.impact.options.wizard.OptionWizardWebAppActivity;
import cylerel.shared.activity.base.BaseSubscription;
import fields.FieldSet;

/**
 * The options wizard web app: opened for an underlying (conidExchange), and, from a strategy leg,
 * with the leg's security type and symbol. When the page is loaded it gets these as its "init"
 * message; a back action the user confirmed is sent back to it. The underlying's record (the
 * screen's option chain fields) keeps the screen's title bar.
 */
public class OptionsWizardSubscription extends WebDrivenSubscription implements RecordListener {
    private String m_conidExchange;
    private Record m_record;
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
    public void onSubscribeImpl() {
        super.onSubscribeImpl();
        if (m_conidExchange != null) {
            m_record = Control.getInstance().getRecord(m_conidExchange);
            if (m_record.subscribe(this, true)) {
                Control.getInstance().sendRecordUpdate(m_record);
            }
            // the record tells only of changed values: what it holds already (opened again) is shown now
            onRecordUpdate(m_record);
        }
    }

    @Override
    public void onUnsubscribe() {
        if (m_record != null) {
            m_record.unsubscribe(this, false);
            m_record = null;
        }
        super.onUnsubscribe();
    }

    @Override
    public FieldSet getFieldSet() {
        Activity activity = activity();
        return activity instanceof OptionWizardWebAppActivity ? ((OptionWizardWebAppActivity) activity).optionChainFlags() : FieldSet.EMPTY;
    }

    @Override
    public void onRecordUpdate(Record record) {
        Activity activity = activity();
        if (activity instanceof OptionWizardWebAppActivity) {
            ((OptionWizardWebAppActivity) activity).updateFromRecordUi(record);
        }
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
