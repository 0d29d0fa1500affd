package marketdata;

import android.app.Activity;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import control.RecordListener;
import cylerel.shared.activity.base.BaseSubscription;
import fields.FieldSet;
import util.StringUtils;

/**
 * A screen's second market-data stream (the contract-details screen's child): keeps the record of
 * the contract given by setContract streaming while subscribed; a new contract replaces the old one.
 */
public class SecondarySubscription extends BaseSubscription implements RecordListener {
    private String m_conidEx;
    private Record m_record;

    public SecondarySubscription() {
        super(new BaseSubscription.SubscriptionKey("SecondarySubscription"));
    }

    /** The contract (conidEx) to stream; streams it at once when subscribed. */
    public void setContract(String conidEx) {
        if (StringUtils.areEqual(m_conidEx, conidEx)) {
            return;
        }
        release();
        m_conidEx = conidEx;
        if (isSubscribed()) {
            listen();
        }
    }

    /** Subscribes (force: again, even when subscribed). */
    public void subscribe(boolean force) {
        if (force) {
            unsubscribeIfSubscribed();
        }
        subscribeIfNeeded();
    }

    public void releaseActivity(Activity activity) {
        detachActivity(activity, false);
    }

    /** Done for good: stops the stream and forgets the contract. */
    public void clear() {
        destroySubscription();
        m_conidEx = null;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        listen();
    }

    @Override
    public void onUnsubscribe() {
        release();
        super.onUnsubscribe();
    }

    @Override
    public FieldSet getFieldSet() {
        return ContractDetailsData.FIELDS;
    }

    @Override
    public String loggerName() {
        return "SecondarySubscription";
    }

    private synchronized void listen() {
        if (m_record != null || StringUtils.isEmpty(m_conidEx)) {
            return;
        }
        m_record = Control.getInstance().buildRecordForRequest(new ConidExchange(m_conidEx));
        if (m_record != null && m_record.addListener(this, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    private synchronized void release() {
        Record record = m_record;
        m_record = null;
        if (record != null && record.removeListener(this, true)) {
            Control.getInstance().sendRecordUpdate(record);
        }
    }
}
