package cylerel.activity.contractdetails2;

import android.app.Activity;

import control.Control;
import control.Record;
import control.RecordListener;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;

/**
 * The contract-details screen's subscription with its chart: the delegate (createDelegate) is the
 * screen's ChartSubscription, set to the contract's record. The screen binds through bindWithRecord
 * (the base binding, then the screen's record listener gets the record's updates) and unbinds through
 * unbind; the section subscriptions are its children (addChild/removeChild).
 */
public abstract class ContractDetailsChartSubscription extends LifecycleDelegatingActivity {
    private final Record m_record;
    private RecordListener m_boundListener;

    public ContractDetailsChartSubscription(BaseSubscription.SubscriptionKey key, Record record) {
        super(key);
        m_record = record;
        ChartSubscription chart = chartSubscription();
        if (chart != null && record != null) {
            chart.setRecord(record.conidExchange(), record);
        }
    }

    /** The contract's record. */
    public Record record() {
        return m_record;
    }

    /** The account the screen shows (the selected one). */
    public account.Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    public ChartSubscription chartSubscription() {
        return (ChartSubscription) getDelegate();
    }

    /** Binds the screen (the chart and the states follow it); its record listener gets the record's updates until unbind. */
    public void bindWithRecord(Activity activity, RecordListener listener) {
        super.bind(activity);
        if (m_boundListener != null && m_boundListener != listener) {
            releaseBoundListener();
        }
        m_boundListener = listener;
        if (listener != null && m_record != null && m_record.addListener(listener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    /** Stops the updates of the screen's record listener and unbinds the screen (it is no longer shown). */
    @Override
    public void unbind(Activity activity) {
        releaseBoundListener();
        super.unbind(activity);
    }

    private void releaseBoundListener() {
        RecordListener listener = m_boundListener;
        m_boundListener = null;
        if (listener != null && m_record != null && m_record.removeListener(listener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    /** A subscription that lives as long as this one (a section's). */
    public void addChild(BaseSubscription child) {
        addSubscription(child);
    }

    public void removeChild(BaseSubscription child) {
        getChildSubscriptions().remove(child);
    }

    /** The screen opens a child screen (order ticket ...): its quote keeps streaming meanwhile. */
    public void setNavigating(boolean navigating) {
        Activity activity = activity();
        if (activity instanceof ContractDetailsActivity2) {
            ((ContractDetailsActivity2) activity).childNavigation(navigating);
        }
    }
}
