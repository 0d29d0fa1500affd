/*
 * Keeps the legs section current by attaching one shared listener to every leg record of the
 * strategy record. A change to any leg posts a refresh to the UI thread, and the refresh redraws
 * the bound fragment from the whole strategy record. The fragment reference is set on bind and
 * cleared on unbind, so a refresh that runs while no fragment is bound does nothing. Binding also
 * redraws the fragment at once from the current record.
 */
package cylerel.impact.contractdetails3.sections;

import fields.FieldIds;
import fields.FieldSet;

import control.Control;
import control.Record;
import control.RecordListener;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseTwsPlatform;

public class ContractDetailsLegsSubscription extends StatefulSubscriptionActivity {

    public final Record legsRecord;
    /**
     * Set in onFragmentBound and cleared in onFragmentUnbound; refreshUi checks it for null before
     * use.
     */
    public BaseMarketDataFragment fragment;

    public ContractDetailsLegsSubscription(Record r, BaseSubscription.SubscriptionKey key) {
        super(key);
        legsRecord = r;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsSubscription";
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures content) {
        // It is cleared before the superclass handles the unbind, so any refresh that runs
        // afterwards skips the detached fragment.
        fragment = null;
        super.onFragmentUnbound(content);
    }

    @Override
    public void subscribe() {
        // A record update is sent only for legs whose addListener call returns true; unsubscribe
        // mirrors this with removeListener.
        for (Record record : legsRecord.legs()) {
            if (record.addListener(recordListener, true)) {
                Control.getInstance().sendRecordUpdate(record);
            }
        }
    }

    @Override
    public void onFragmentBound(ActivityFeatures content) {
        super.onFragmentBound(content);
        // The cast requires the bound content to be a BaseMarketDataFragment, and any other
        // ActivityFeatures throws ClassCastException. The UI is then filled right away rather than
        // waiting for the first leg change.
        fragment = (BaseMarketDataFragment) content;
        fragment.updateUiFromRecordImpl(legsRecord);
    }

    @Override
    public void unsubscribe() {
        for (Record record : legsRecord.legs()) {
            // This uses the same rule as subscribe: a record update is sent only when
            // removeListener returns true.
            if (record.removeListener(recordListener, true)) {
                Control.getInstance().sendRecordUpdate(record);
            }
        }
    }

    public final RecordListener recordListener = new RecordListener() {
        @Override
        public FieldSet fields() {
            // These are the fields the listener declares for each leg record. A new FieldSet is
            // built on every call.
            return new FieldSet(
                    FieldIds.EXPIRY,
                    FieldIds.STRIKE,
                    FieldIds.RIGHT,
                    FieldIds.MULTIPLIER,
                    FieldIds.CONTRACT_DESCRIPTION,
                    FieldIds.SYMBOL
            );
        }

        @Override
        public void onRecordChanged(final Record record) {
            // The changed leg itself is not used. The refresh always redraws from legsRecord, and
            // it is posted to the UI thread because it touches views.
            BaseTwsPlatform.runOnUiThread(this::refreshUi);
        }

        private void refreshUi() {
            if (fragment != null) {
                fragment.updateUiFromRecordImpl(legsRecord);
            }
        }
    };
}
