/*
 * Connects one contract-details section, found by id, to the activity's record. On bind the
 * section is looked up and placed in an OrderSubscription registry. Subscribing adds that registry
 * as a listener on the record, and unsubscribing removes it. When the listener set changes outside
 * a record sync, Control is asked to send a record update. The activity passed in must be a
 * ContractDetailsActivity2, since its record is taken at construction.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;

import control.Control;
import control.Record;

import cylerel.shared.activity.base.BaseSubscription;

import subscription.OrderSubscription;

import app.contract.SecType;

import utils.LogUtils;

public class ContractDetailsSubscription extends BaseSubscription {

    /**
     * The registry is the object actually registered on the record, so sections reach the record
     * through it.
     */
    public OrderSubscription sectionRegistry = new OrderSubscription();
    public Record record;
    public SecType secType;
    public BaseCdSectionWrapper section;

    public final String sectionId;

    public ContractDetailsSubscription(Activity c, String sectionId) {
        super(c);
        // The record is fixed at construction, and all later subscribe and unsubscribe calls use
        // it.
        record = ((ContractDetailsActivity2) c).record();
        this.sectionId = sectionId;
    }

    @Override
    public void bind(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    @Override
    public void unbind(Activity a) {
        detachSection((ContractDetailsActivity2)a);
    }

    @Override
    public void onUnsubscribe() {
        unsubscribeSection(true);
    }

    @Override
    public void onSubscribe() {
        subscribeSection(true);
    }

    /**
     * An id with no matching section finishes the activity and logs the id before the result is
     * stored and registered.
     */
    public void attachSection(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper wrapper = findSection(activity);
        if (wrapper == null) {
            activity.finish();
            LogUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
        }
        this.section = wrapper;
        sectionRegistry.add(wrapper);
    }

    public BaseCdSectionWrapper findSection(ContractDetailsActivity2 activity) {
        return activity.getSection(getSectionId());
    }

    public final String getSectionId() {
        return sectionId;
    }

    /**
     * Acts only on expanded sections: it registers the section and subscribes without
     * recordSync.
     */
    public void onSectionShown(BaseCdSectionWrapper section) {
        if (section.isExpanded()) {
            sectionRegistry.add(section);
            subscribeSection(false);
        }
    }

    public SecType getSecType() {
        return secType;
    }

    public void setSecType(SecType secType) {
        this.secType = secType;
    }

    public BaseCdSectionWrapper getSection() {
        return section;
    }

    public void setSection(BaseCdSectionWrapper section) {
        this.section = section;
    }

    public void onRefreshRequired(boolean fullRefreshGranted) {
    }

    /**
     * The section asks for other fields now: a subscribed section's record is asked for again, with the fields of
     * all its listeners (the section's new ones among them).
     */
    public void setRefreshRequired(boolean required) {
        // Sends nothing while unsubscribed, so the refresh is left to the next subscribe.
        if (required && isSubscribed()) {
            Control.getInstance().sendRecordUpdate(record);
        }
    }

    public OrderSubscription getSectionRegistry() {
        return sectionRegistry;
    }

    /**
     * An update is sent only when addListener returns true and recordSync is false. onSubscribe
     * passes true, so it only adds the listener.
     */
    public void subscribeSection(boolean recordSync) {
        if (record.addListener(sectionRegistry, true) && !recordSync)
            Control.getInstance().sendRecordUpdate(record);
    }

    public void detachSection(ContractDetailsActivity2 activity) {
        // Clears the registry's entry and the section reference, but leaves the registry on the
        // record until unsubscribe.
        sectionRegistry.set(null);
        section = null;
    }

    /**
     * Mirrors subscribeSection: an update is sent only if removeListener returns true and
     * recordSync is false.
     */
    public void unsubscribeSection(boolean recordSync) {
        if (record.removeListener(sectionRegistry, true) && !recordSync)
            Control.getInstance().sendRecordUpdate(record);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getSectionId();
    }
}
