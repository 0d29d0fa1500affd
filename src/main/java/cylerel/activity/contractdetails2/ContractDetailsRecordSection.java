/*
 * Binds one Record to a contract-details section, with recordLoader registered as the record's
 * listener and feeding the section's table adapter. loadRecordFor fetches the record once.
 * updateRecordSubscription and releaseRecord add and remove the listener in step with the
 * section's subscribe and unsubscribe calls. Attaching the section, or showing it while expanded,
 * points the loader at that section's table adapter. A true flag on either method skips the
 * sendRecordUpdate call.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;

import control.Control;
import control.Record;

import cylerel.shared.persistent.CdSectionType;

import recordview.OrderSubscription;

import util.StringUtils;

public class ContractDetailsRecordSection extends ContractDetailsSubscription {
   public Record record;
   public OrderSubscription recordLoader = new OrderSubscription();

   public ContractDetailsRecordSection(Activity activity) {
      super(activity, CdSectionType.RECORD_DETAILS.id());
   }

   @Override
   public void onActivityAttached(Activity activity) {
      attachSection((ContractDetailsActivity2) activity);
   }

   @Override
   public void attachSection(ContractDetailsActivity2 activity) {
      super.attachSection(activity);

      // The cast assumes the section wrapper is an UpdateSortEvent; any other wrapper type throws
      // ClassCastException.
      UpdateSortEvent uss = (UpdateSortEvent) getSection();
      recordLoader.setTableAdapter(uss.tableAdapter());
      // The record is still null until loadRecordFor succeeds, so an early attach only wires the
      // adapter.
      if (record != null) {
         recordLoader.setRecord(record);
      }
   }

   @Override
   public void onSectionShown( BaseCdSectionWrapper layout) {
      final UpdateSortEvent uss = (UpdateSortEvent) layout;
      // quick reload if needed
      if (record != null && uss.isExpanded()) {
         recordLoader.setTableAdapter(uss.tableAdapter());
         updateRecordSubscription(false);
      }
   }

   @Override
   public void bindActivity(Activity target) {
      attachSection( (ContractDetailsActivity2)target);
   }

   @Override
   public void unsubscribeSection(boolean toSection) {
      super.unsubscribeSection(toSection);
      // This override removes the record listener. subscribeSection below re-adds it.
      releaseRecord(toSection);
   }

   @Override
   public void detachSection(ContractDetailsActivity2 activity) {
      super.detachSection(activity);
      // Detach clears only the loader's listener, while the record keeps the loader registered
      // until releaseRecord runs.
      recordLoader.setListener(null);
   }

   @Override
   public void subscribeSection(boolean fromSection) {
      super.subscribeSection(fromSection);
      updateRecordSubscription(fromSection);
   }

   public void loadRecordFor(String recordKey) {
      // An empty key or an already loaded record makes the call do nothing, so a later key never
      // replaces the first record.
      if (StringUtils.isNotEmpty(recordKey) && record == null) {
         record = Control.getInstance().getRecord(recordKey);
         updateRecordSubscription(false);
      }
   }

   public final void updateRecordSubscription(boolean nonSection) {
      if (record == null) return;

      // An update is sent only when addListener returns true and nonSection is false; for example,
      // subscribeSection(true) registers the listener without sending one.
      if (record.addListener(recordLoader, true) && !nonSection) {
         Control.getInstance().sendRecordUpdate(record);
      }
   }

   public Record getRecord() {
      return record;
   }

   public final void releaseRecord(boolean nonSection) {
      if (record != null) {
         record.removeListener(recordLoader, true);
         if (!nonSection) {
            Control.getInstance().sendRecordUpdate(record);
         }
      }
   }
}
