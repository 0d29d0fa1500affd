/*
 * Ties one record to an order subscription for a full-screen chart. The constructor registers the
 * record with the delegate activity's chart subscription. setSubscription must supply the
 * subscription before attachListener, subscribe or unsubscribe use it. subscribe adds it as a
 * listener on the record and asks Control to send a record update, and unsubscribe removes that
 * listener.
 */
package cylerel.shared.chart;

import android.app.Activity;

import control.Record;

import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;

import oca.OcaFragmentCallbacks;
import subscription.OrderSubscription;

import utils.LogUtils;

public class FullScreenChartSubscription {

    public final LifecycleDelegatingActivity activity;

    public OrderSubscription subscription;
    public final Record m_record;

    public FullScreenChartSubscription(LifecycleDelegatingActivity activity, final Record record) {
        m_record = record;
        this.activity = activity;
        // Runs the delegate cast, so the activity's delegate must already be set when this object
        // is built.
        getBaseActivity().setRecord(record.getKey(), record);
    }

    public void attachListener(OcaFragmentCallbacks listener) {
        subscription.setListener(listener);
        subscription.setRecord(m_record);
    }

    public ChartSubscription getBaseActivity() {
        // The delegate must implement ChartSubscription; otherwise the cast throws
        // ClassCastException.
        return (ChartSubscription)activity.getDelegate();
    }

    public OrderSubscription getSubscription() {
        return subscription;
    }

    public void subscribe() {
        m_record.addListener(subscription);
        control.Control.getInstance().sendRecordUpdate(m_record);
        LogUtils.logWithFlag("FullScreenChartSubscription subscribed", true);
    }

    public void detachListener(Activity activity) {
        subscription.setListener(null);
    }

    public void setSubscription(OrderSubscription subscription) {
        this.subscription = subscription;
    }

    public void unsubscribe() {
        m_record.removeListener(subscription);
        LogUtils.logWithFlag("FullScreenChartSubscription unsubscribed", true);

    }


}
