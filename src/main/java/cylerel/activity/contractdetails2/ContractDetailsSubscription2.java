/*
 * Backs a contract-details screen: it owns the record's live orders table model, lazily built
 * section subscriptions and web-app section subscriptions, and optional performance and secondary
 * subscriptions, which are added with addChild. The untyped bind, unbind and detach overrides
 * route to typed methods that bind tables or release child subscriptions before the base class
 * runs. Subscribing starts the live orders model; unsubscribing stops it and drops every web-app
 * section. Combo closing legs are parsed from a JSON conidEx string and turned into an order
 * screen intent.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;

import app.broker.AppServices;
import app.contract.ConidExchange;
import app.contract.SecType;
import app.login.AccountSubscriptionKeys;
import app.orders.AccountLiveOrdersLogic;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import control.Control;
import control.Record;

import fields.FieldIds;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionPresenter;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartView;
import cylerel.shared.persistent.CdSectionType;
import cylerel.shared.persistent.SectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import marketdata.SecondarySubscription;

import orderlist.LiveOrderRow;
import orderlist.OrderHolder;

import orders.OrdersStatusFilter;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.PortfolioPositionUtils;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;
import utils.TaggedLogger;

import performance.PerformanceDetailsSubscription;

public abstract class ContractDetailsSubscription2 extends ContractDetailsChartSubscription
{
   public static final TaggedLogger LOG = new TaggedLogger("ContractDetailsSubscription2: ");
   /**
    * Arrays.asList returns a fixed-size list, so the constructor copies it into an ArrayList
    * before passing it to the order holder.
    */
   public static final List ORDER_FIELDS;

   static {
      Integer[] fields = new Integer[] { FieldIds.ORDER_SIDE, FieldIds.ORDER_SIZE, FieldIds.ORDER_TYPE, FieldIds.ORDER_PRICE, FieldIds.ORDER_STATUS, FieldIds.ORDER_FILLED, FieldIds.ORDER_DESCRIPTION, FieldIds.ORDER_ID};
      ORDER_FIELDS = Arrays.asList(fields);
   }

   public LiveOrderRow ordersTableAdapter;

   /**
    * Leg strings for closing the call side or the put side of a combo, filled by updateCloseLegs;
    * both become null when conidEx is empty.
    */
   public String closeCallLegs;
   public String closePutLegs;
   public String conidEx;

   /**
    * Both are created lazily by their update methods, so they stay null until then; detachActivity
    * checks for this.
    */
   public PerformanceDetailsSubscription performanceSubscription;
   public SecondarySubscription secondarySubscription;

   public final OrderHolder liveOrdersTableModel;

   /**
    * Section subscriptions keyed by section type id string and filled by getOrCreateSection;
    * webAppSections uses the same keys but is synchronized.
    */
   public Map sections = new HashMap();
   public final Map webAppSections = Collections.synchronizedMap(new HashMap());

   public ContractDetailsSubscription2(ContractDetailsActivity2 activity, Record record) {
      super(BaseSubscription.keyFor(activity), record);
      // The holder works on this record's conid and exchange, with its own modifiable copy of
      // ORDER_FIELDS.
      liveOrdersTableModel = new OrderHolder(record.conidExchange(), new ArrayList(ORDER_FIELDS)) {
         @Override
         public String getModelName() {
            return "ContractDetailsSubscription2.ContractLiveOrdersTableModel";
         }

         @Override
         public String getEmptyMessage() {
            return ResourceStrings.getString(R.string.NO_ORDERS);
         }

         @Override
         public long getDefaultId() {
            // Fixed high bits are ORed into the inherited default id; for example, an inherited 5
            // becomes 0x1800005.
            return super.getDefaultId() | 0x1800000L;
         }

         public String origin() {
            return "cd";
         }
      };
      ((AccountLiveOrdersLogic)liveOrdersTableModel.getLogic()).setStatusFilter(OrdersStatusFilter.ALL);
      ((AccountLiveOrdersLogic)liveOrdersTableModel.getLogic()).setAccount(null);

      // The chart receives the orders model here only when ChartModel.supportsOrders accepts the
      // record; onOrderTypeChanged attaches it later without this check.
      if (ChartModel.supportsOrders(record)) {
         chartSubscription().attachOrdersModel(liveOrdersTableModel);
      }

      AccountSubscriptionKeys.register(this);
   }

   /**
    * Builds a key from the ContractDetailsActivity2 class name and the id, then returns the chart
    * delegate of the registered subscription, or null when nothing is registered under it.
    */
   public static ChartSubscription findById(int subscriptionId) {
      // find subscriptions by id
      BaseSubscription.SubscriptionKey skey = new BaseSubscription.SubscriptionKey(ContractDetailsActivity2.class.getName(), subscriptionId);

      ContractDetailsSubscription2 subscription = (ContractDetailsSubscription2) AccountSubscriptionKeys.find(skey);
      if (subscription != null) {
         return subscription.chartSubscription();
      }
      return null;
   }

   @Override
   public BaseSubscription.SurvivalLevel survivalLevel() {
      return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
   }

   /**
    * Child resources are released before super.detach: the orders model is destroyed, and each
    * existing performance or secondary subscription releases this activity and is cleaned up.
    */
   public void detachActivity(ContractDetailsActivity2 activity) {
      if (liveOrdersTableModel != null) {
         liveOrdersTableModel.destroy();
      }
      if (performanceSubscription != null) {
         performanceSubscription.releaseActivity(activity);
         performanceSubscription.cleanup();
      }
      if (secondarySubscription != null) {
         secondarySubscription.releaseActivity(activity);
         secondarySubscription.clear();
      }
      super.detach(activity);
   }

   public void unbindActivity(ContractDetailsActivity2 activity) {
      // The table is bound or unbound only when the activity already has an adapter.
      if (activity.adapter() != null) {
         activity.unbindTable();
      }
      super.unbind(activity);
   }

   public void bindActivity(ContractDetailsActivity2 activity) {
      if (activity.adapter() != null) {
         activity.bindTable();
      }
      super.bindWithRecord(activity, activity.recordListenable());
   }

   @Override
   public void onSubscribe() {
      super.onSubscribe();
      // Orders start only after the base subscription is in place; onUnsubscribe stops them before
      // the base unsubscribes, keeping the reverse order.
      startLiveOrders();
      LOG.log("CDSubscription2  subscribed", true);
   }

   @Override
   public void onUnsubscribe() {
      stopLiveOrders();
      super.onUnsubscribe();
      clearWebAppSections();
      LOG.log("CDSubscription2  unsubscribed", true);
   }

   public void removeUnboundSections(ContractDetailsActivity2 activity) {
      // Sections with no matching UI in the activity are collected first and removed in a second
      // loop, because removing from the map while iterating its values would throw
      // ConcurrentModificationException.
      List<ContractDetailsSubscription> toRemove = new ArrayList<ContractDetailsSubscription>();
      for(ContractDetailsSubscription section : (Collection<ContractDetailsSubscription>) sections.values() ) {
         if (activity.getSection(section.getSectionId()) == null) {
            toRemove.add(section);
         }
      }

      for(ContractDetailsSubscription toBeRemoved: toRemove) {
         logger().warning(String.format(".unsubscribeSectionSubscriptionWithoutUI: %s has no GUI, destroying",toBeRemoved.toString() ));
         toBeRemoved.subscribeSection(true /*no UI update*/);
         sections.remove(toBeRemoved.getSectionId());
         removeChild(toBeRemoved);
      }
   }

   public void closeCombo(boolean isCall) {
      // The leg strings are refreshed from the record's current position conidEx first;
      // updateCloseLegs returns at once when that string has not changed.
      updateCloseLegs(record().positionConidEx());
      String closeLegs = isCall ? closeCallLegs : closePutLegs;
      // optString gives an empty string for a missing key, so a JSON without CLSC makes
      // closeCombo(true) log an error and open no order screen.
      if (StringUtils.isEmpty(closeLegs)) {
         LOG.err("Unable to close part of combo due to missing legs info !");
         return;
      }
      openClosingOrder(closeLegs);
   }

   public RestWebAppSectionSubscription getWebAppSection(CdSectionType sectionType) {
      return (RestWebAppSectionSubscription) webAppSections.get(sectionType.id());
   }

   public abstract ChartView.Mode getChartMode();

   /** The subscription of the web-app section, null when the screen has none for it. */
   public RestWebAppSectionSubscription sectionSubscription(SectionInfo section) {
      return (RestWebAppSectionSubscription) webAppSections.get(section.id());
   }

   public ContractDetailsSubscription getOrCreateSection(Activity activity, String sectionType)  {
      // Returns the cached section for a type id or builds one: four known ids get dedicated
      // classes, and any other id gets a plain ContractDetailsSubscription for that type. A new
      // section is stored and also added as a child.
      ContractDetailsSubscription section = (ContractDetailsSubscription) sections.get(sectionType);
      if (section == null) {
         if (CdSectionType.RELATED_POSITIONS.id().equals(sectionType)) {
            section = new RelatedPositionsController(activity);
         } else if ( CdSectionType.RECORD_DETAILS.id().equals( sectionType )) {
            section = new ContractDetailsRecordSection(activity);
         } else if ( CdSectionType.SECTION_SUBSCRIPTION.id().equals( sectionType )) {
            section = new SectionSubscription(activity);
         } else if ( CdSectionType.SECTION_CONTROLLER.id().equals( sectionType )) {
            section = new SectionSubscriptionController(activity);
         } else {
            section = new ContractDetailsSubscription( activity, sectionType );
         }
         sections.put(sectionType, section);
         addChild(section);
      }
      return section;
   }

   public final void updateCloseLegs(String cx) {
      if (StringUtils.areEqual(conidEx, cx)) return;

      if (StringUtils.isEmpty(cx)) {
         closeCallLegs = null;
         closePutLegs = null;
      } else {
         try {
            JSONObject json = new JSONObject(cx);
            closeCallLegs = json.optString("CLSC");
            closePutLegs = json.optString("CLSP");
         } catch (JSONException e) {
            // When parsing fails, the old leg strings remain, but conidEx below still records cx,
            // so the same unparsable string is not parsed again.
            logger().err("PositionAdapter: cannot parse conidEx " + e);
         }
      }
      conidEx = cx;
   }

   public OrderHolder getLiveOrdersTableModel() {
      return liveOrdersTableModel;
   }

   public void onOrderTypeChanged(SecType st) {
      // Every sec type change re-attaches the orders model to the chart and passes the new type to
      // each cached section.
      chartSubscription().attachOrdersModel(liveOrdersTableModel);
      for(ContractDetailsSubscription section: (Collection<ContractDetailsSubscription>) sections.values()) {
         section.setSecType(st);
      }
   }

   /**
    * The untyped Activity overrides cast to ContractDetailsActivity2 and delegate to the typed
    * methods; any other Activity type throws ClassCastException.
    */
   @Override
   public void unbind(Activity activity) {
      unbindActivity((ContractDetailsActivity2) activity);
   }

   @Override
   public String loggerName() {
      return "ContractDetailsSubscription2";
   }

   @Override
   public void detach(Activity activity) {
      detachActivity((ContractDetailsActivity2)activity);
   }

   @Override
   public void bind(Activity activity) {
      bindActivity((ContractDetailsActivity2) activity);
   }

   @Override
   public SubscriptionHandler createDelegate() {
      return new ChartSubscription(this, false, getChartMode());
   }

   public final void openClosingOrder(String conidExs) {
      final ContractDetailsActivity2 activity = (ContractDetailsActivity2) activity();
      if (activity == null) {
         return;
      }
      // The signed position chooses the side and is also sent as the order size; a flat position
      // of 0.0 falls into the 'B' branch.
      final double position = activity.getPosition();
      // 'S' closes a long position, 'B' a short one
      final int side = ( position > 0.0 ) ? 83 : 66;
      // The leg string becomes a BAG contract key on the record's listing exchange.
      final ContractDetailsData data = new ContractDetailsData(new ConidKey.Builder(new ConidExchange(conidExs)).listingExchange(record().contractInfo().listingExchange()).secType(SecType.BAG.getCode()).build());
      Intent fireDetails = new Intent(activity.getBaseContext(), AppServices.getRouter().orderActivityClass());
      // add ContractDetailsData and related side/size parameters
      fireDetails.putExtra("cylerel.contractdetails.data", data);
      fireDetails.putExtra("cylerel.act.contractdetails.orderSize", position);
      fireDetails.putExtra("cylerel.act.contractdetails.orderSide", (char) side);
      fireDetails.putExtra("cylerel.activity.orders.sameRecord", true);
      fireDetails.putExtra("cylerel.activity.order.open.combo.conid", record().conidString());
      fireDetails.putExtra("cylerel.act.contractdetails.orderCloseSide", true);
      setNavigating(true);
      activity.startActivity(fireDetails);
   }

   public LiveOrderRow getOrdersTableAdapter() {
      return ordersTableAdapter;
   }

   public void setOrdersTableAdapter(LiveOrderRow ordersTableAdapter) {
      this.ordersTableAdapter = ordersTableAdapter;
   }

   public void updateSecondarySubscription() {
      final ConidExchange conidEx = record().conidExchange();
      if (conidEx == null) return;

      // The first call creates the secondary subscription, adds it as a child, attaches it and
      // subscribes it; later calls only change its contract. A null conidExchange returns before
      // anything is created.
      boolean shouldInitialize = false;
      if (secondarySubscription == null) {
         secondarySubscription = new SecondarySubscription();
         addChild(secondarySubscription);
         shouldInitialize = true;
      }
      secondarySubscription.setContract(conidEx.conidExString());

      if (shouldInitialize) {
         secondarySubscription.attachActivity(activity());
         secondarySubscription.subscribe(true);
      }
   }

   public void updatePerformanceSubscription(ContractDetailsActivity2 activity) {
      Record record = record();
      // An unsupported instrument type or a missing conidExchange leaves performanceSubscription
      // untouched; otherwise the same create-once pattern as updateSecondarySubscription applies,
      // using the passed activity.
      if (!PerformanceDetailsSubscription.isSupported( record.instrumentType() ) ) return;

      final ConidExchange conidEx = record.conidExchange();
      if (conidEx == null) return;

      boolean shouldInitialize = false;
      if (performanceSubscription == null) {
         performanceSubscription = new PerformanceDetailsSubscription();
         addChild(performanceSubscription);
         shouldInitialize = true;
      }
      performanceSubscription.setContractKey(conidEx.conidExString());

      if (shouldInitialize) {
         performanceSubscription.attachActivity(activity);
         performanceSubscription.subscribe(true);
      }
   }

   public void subscribeRestSection(CdSectionType sectionType, final RestWebAppSectionPresenter mng) {
      final Record record = record();
      // Each type's web-app section is created once through the presenter, stored, added as a
      // child and attached to the current activity; later calls reuse it.
      RestWebAppSectionSubscription section = (RestWebAppSectionSubscription) webAppSections.get(sectionType.id());
      if (section == null) {
         section = mng.newSectionSubscription(sectionType, mng.isEnabled(), record);
         webAppSections.put(sectionType.id(), section);
         addChild(section);

         section.attachActivity(activity());
      }
      // A conid is derived only while the section has none. For eligible sec types and BAG it is
      // parsed from the record key, so "12345" gives 12345, while "a;b" logs an error and leaves
      // Integer.MAX_VALUE. Other types use the conid of conidExchange.
      if (LogUtils.isNullOrUnset(section.getConId())) { // check for conid
         int conId = Integer.MAX_VALUE;

         SecType st = SecType.fromCode(record.secType());
         if (st.isInEligibleList() || st == SecType.BAG) {
            String strConid = record.recordKey();
            if (StringUtils.isNotEmpty(strConid)) { // parse recordKey to try to extract conId for specific case
               try {
                  conId = Integer.parseInt(strConid);
               } catch (NumberFormatException ex) {
                  logger().err(".subscribeForRestApiWebappSections. Conid parse error. Conid value = " + strConid);
               }
            }
         } else {
            conId = record.conidExchange().conid();
         }
         if (!StringUtils.isUnset(conId)) {
            section.setConId(conId);
         }
      }

      if (StringUtils.isEmpty(section.getConidEx())) {
         section.setConidEx(record.conidString());
      }

      // The section subscribes only when this subscription is subscribed, the section is not yet
      // subscribed and it has a consumer.
      if (isSubscribed() && !section.isSubscribed() && section.consumer() != null) {
         section.subscribe(true);
      }
   }

   public final void startLiveOrders() {
      // The isLoaded checks make start and stop repeatable: onStart runs only on an unloaded
      // model, and onStop only on a loaded one.
      if (liveOrdersTableModel != null && !liveOrdersTableModel.isLoaded()) {
         liveOrdersTableModel.onStart();
      }
   }

   public void clearSections() {
      // Each section gets subscribeSection(true) and is removed as a child; the map is then
      // cleared in one step after the loop rather than entry by entry.
      for (ContractDetailsSubscription section : (Collection<ContractDetailsSubscription>) sections.values()) {
         section.subscribeSection(true);
         removeChild(section);
      }
      sections.clear();
      Control.getInstance().refreshAccountList();
   }

   public final void stopLiveOrders() {
      if (liveOrdersTableModel != null && liveOrdersTableModel.isLoaded()) {
         liveOrdersTableModel.onStop();
      }
   }

   public final void clearWebAppSections() {
      // The values are copied to a list first, so the loop runs on a snapshot of the synchronized
      // map; each section is unsubscribed and removed as a child before the map is cleared.
      final List<RestWebAppSectionSubscription> sections = new ArrayList<>(webAppSections.values());
      for (RestWebAppSectionSubscription section : sections) {
         section.onUnsubscribe();
         removeChild(section);
      }
      webAppSections.clear();
   }

   public void updateQuantity(Record record) {
      // Without a performance subscription the quantity is dropped with a warning, so
      // updatePerformanceSubscription must create one first.
      if (performanceSubscription == null) {
         logger().warning(".updateQtyForPerformanceDetails can't update qty. Performance details subscription is null");
         return;
      }
      final String position = record.position();
      // The quantity defaults to 1. A valid "10" gives 10, while a position that passes the
      // validity check but fails Integer.parseInt, such as "1.5", logs an error and keeps 1.
      int qty = 1;
      if (PortfolioPositionUtils.isValidPosition(position)) {
         try {
            qty = Integer.parseInt(position);
         } catch (NumberFormatException ex) {
            logger().err(".subscribeForPerformanceDetailsIfNeeded can't parse position to int. Position: " + position);
         }
      }
      performanceSubscription.setQuantity(qty);
   }
}
