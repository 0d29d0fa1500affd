/*
 * Keeps the market-data and partition field sets that a tabbed contract-details screen subscribes
 * to, and tracks editor events for that screen. refreshTabs rebuilds the tab list and both field
 * sets from the tab and section descriptors. The anonymous flagsSource listener exposes those live
 * sets to the record. onSubscriptionStart and onSubscriptionEnd attach and detach flagsSource, and
 * ask Control for a record update only when the record reports a change. A local broadcast
 * receiver, registered in the constructor and unregistered in destroy, sets flags that the
 * fragment reads through the getters.
 */
package cylerel.activity.contractdetails4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.Control;
import control.Record;
import control.RecordListener;
import control.ReadOnlyManager;

import fields.FieldIds;
import fields.FieldSet;


import util.StringUtils;

import cylerel.activity.base.ActivityFeatures;
import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.app.TwsApp;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.ContractUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import portfolio.PortfolioColumnSet;

public class ContractDetails4Subscription extends contractdetails4.section.ContractDetails4Subscription {
    /**
     * lastKey, previousKeys and restricted hold the contract key, the allValues key set and the
     * default-account result last seen by updateFromRecord. They start as null, null and false.
     */
    private String lastKey;
    private Set previousKeys;
    private boolean restricted;

    /**
     * Tab descriptors in config order. refreshTabs rebuilds this list and getTabs returns the same
     * list object, so holders of it see later rebuilds.
     */
    private final List tabs = new ArrayList();

    private final FieldSet marketDataFlags = new FieldSet();
    private PortfolioColumnSet partitionFlags = new PortfolioColumnSet();
    /**
     * Registered on the record as a listener, it hands out the mutable sets themselves, so
     * clearing and refilling them in refreshTabs changes what it reports. It ignores record
     * updates.
     */
    private final ReadOnlyManager flagsSource = new ReadOnlyManager() {
        @Override
        public PortfolioColumnSet getPortfolio() {
            return partitionFlags;
        }

        @Override
        public FieldSet getMktFlags() {
            return marketDataFlags;
        }

        @Override
        public void onRecordUpdated(Record record, control.FieldIdSnapshot fieldIdSnapshot) {
        }
    };

    // Tabs editor
    private final AtomicBoolean tabsEditorClosed = new AtomicBoolean(false);

    // Sections editor
    private final AtomicBoolean sectionsEditorClosed = new AtomicBoolean(false);

    // Buy/Sell buttons order changes
    private final AtomicBoolean buttonsOrderChanged = new AtomicBoolean(false);

    /**
     * Returns a fresh set on each call, built from FieldIds.DEFAULT, for the temporary listener in
     * refreshTabs.
     */
    private static FieldSet createDefaultMarketDataFlags() {
        return new FieldSet(FieldIds.DEFAULT);
    }

    public ContractDetails4Subscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic contractDetails4SectionFragLogic, ContractDetailsData contractDetailsData) {
        super(subscriptionKey, contractDetails4SectionFragLogic, contractDetailsData, ContractDetails4SectionDescriptor.MAIN_CONTAINER);

        // Field initializers, editorReceiver included, run before this body, so the receiver
        // already exists when registered here; it stays registered until destroy.
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).registerReceiver(editorReceiver, getIntentFilters());

        // Fills tabs and both field sets before the object is used.
        refreshTabs();
    }

    /**
     * Editor-closed actions only raise flags for later checks. A buttons-order change refreshes a
     * bound ContractDetailsFragment4 at once, and otherwise sets buttonsOrderChanged so it can be
     * applied later.
     */
    private final BroadcastReceiver editorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (StringUtils.equals("TABS_EDITOR_CLOSED", action)) {
                tabsEditorClosed.set(true);
            } else if (StringUtils.equals("SECTIONS_EDITOR_CLOSED", action)) {
                sectionsEditorClosed.set(true);
            } else if (StringUtils.equals("BUYSELL_BUTTONS_ORDER_CHANGES", action)) {
                ActivityFeatures features = getBoundFragment();
                if (features instanceof ContractDetailsFragment4)
                    ((ContractDetailsFragment4) features).refreshButtonsPanel();
                else
                    buttonsOrderChanged.set(true);
            }
        }
    };

    /**
     * Must list the same three actions that onReceive compares against, or those broadcasts never
     * reach it.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter intentFilter = new IntentFilter("TABS_EDITOR_CLOSED");
        intentFilter.addAction("SECTIONS_EDITOR_CLOSED");
        intentFilter.addAction("BUYSELL_BUTTONS_ORDER_CHANGES");

        return intentFilter;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsFragment4Subscription";
    }

    /**
     * Returns the shared flag object, not its value, so readers see and can change the same flag
     * the receiver sets.
     */
    public AtomicBoolean getButtonsOrderChangedFlag() {
        return buttonsOrderChanged;
    }

    /**
     * Market-data flags are always added; partition flags are added only when includePart is true.
     */
    private void addSectionFlags(ContractDetailsData contractDetailsData, boolean includePart, ContractDetails4SectionDescriptor sectionDescriptor) {
        marketDataFlags.addAll(sectionDescriptor.sectionMktDataFlags(contractDetailsData));
        if (includePart)
            partitionFlags.add(sectionDescriptor.sectionPartitionFlags(contractDetailsData));
    }

    public void refreshTabs() {
        // Temporary listener asking for the default fields. It is attached before flagsSource is
        // removed and detached only at the end, so the record keeps a listener through the
        // rebuild. Its add result starts the changed flag.
        RecordListener x = new RecordListener() { public FieldSet getFieldSet() { return createDefaultMarketDataFlags(); } };
        ContractDetailsData data = getContractDetails();
        Record record = data.record();
        boolean changed = record.addListener(x, true);

        // Snapshots the current sets for the comparison below. The market set is copied because
        // the live set is cleared next.
        FieldSet originalMarketFlags = new FieldSet(flagsSource.getMktFlags());
        String originalPartFields = flagsSource.getPortfolio().fieldsString();
        // flagsSource is detached while its sets are emptied and refilled, then attached again
        // below.
        record.removeListener(flagsSource, true);
        partitionFlags.clear();
        marketDataFlags.clear();
        tabs.clear();
        marketDataFlags.addAll(getMktDataFlags());
        // Partition flags are gathered only when this setting is on; otherwise partitionFlags
        // stays empty.
        boolean includePartFlags = Control.getInstance().pinRequired().partitionFlagsEnabled();

        List<ContractDetails4TabDescriptor> tabsConfig = ContractDetails4TabDescriptor.getTabs(getContractDetails());
        for (ContractDetails4TabDescriptor tabConfig : tabsConfig) {
            marketDataFlags.addAll(tabConfig.mktDataFlags(data));
            if (includePartFlags) {
                partitionFlags.add(tabConfig.partitionFlags(data));
            }
            tabs.add(tabConfig);
        }

        // Bottom-sheet and top-panel sections add their flags as well, though they are not tabs.
        Stream.concat(ContractDetails4SectionDescriptor.getBottomSheetSections(),
                ContractDetails4SectionDescriptor.getTopPanelSections())
                .forEach(section -> addSectionFlags(data, includePartFlags, section));

        // A change means the temporary listener's add reported one, or the rebuilt market set or
        // the partition field string differs from the snapshot.
        changed = changed
            || FieldIds.differ(originalMarketFlags, flagsSource.getMktFlags())
            || !StringUtils.equals(originalPartFields, flagsSource.getPortfolio().fieldsString());

        // An update is sent only when re-attaching flagsSource reports true and something changed.
        if (record.addListener(flagsSource, true)) {
            if (changed)
                Control.getInstance().sendRecordUpdate(record);
        }

        // Detached last, after flagsSource is back on the record.
        record.detachListener(x);
    }

    public List getTabs() { return tabs; }

    public AtomicBoolean getTabsEditorClosedFlag() {
        return tabsEditorClosed;
    }

    public AtomicBoolean getSectionsEditorClosedFlag() {
        return sectionsEditorClosed;
    }

    /**
     * Returns true when the contract key, the default-account match or the set of allValues keys
     * differs from the previous call, and stores the new values. A null allValues map leaves
     * previousKeys as it was and counts as no change for that check.
     */
    public boolean updateFromRecord(Record record) {
        boolean changed = false;

        String contractKey = record.contractKey();
        if (StringUtils.notEquals(lastKey, contractKey)) {
            lastKey = contractKey;
            changed = true;
        }

        boolean isDefaultAccount = ContractUtils.matchesDefaultAccount(record);
        // restricted holds the last result of matchesDefaultAccount.
        if (isDefaultAccount != restricted) {
            restricted = isDefaultAccount;
            changed = true;
        }

        Map allValuesKeys = record.allValues();
        if (allValuesKeys != null) {
            Set keys = allValuesKeys.keySet();
            if (!keys.equals(previousKeys)) {
                previousKeys = keys;
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public PortfolioColumnSet createPartFlags() {
        // Returns a new empty set on each call.
        return new PortfolioColumnSet();
    }

    @Override
    public void destroy(ActivityFeatures listener) {
        // The receiver is unregistered first, then flagsSource is detached through
        // onSubscriptionEnd, and only then does the base teardown run.
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(editorReceiver);
        onSubscriptionEnd();
        super.destroy(listener);
    }

    @Override
    public void onSubscriptionStart() {
        Record r = getContractDetails().record();
        // Asks Control for a record update only when adding flagsSource reports true.
        if (r.addListener(flagsSource, true))
            Control.getInstance().sendRecordUpdate(r);
    }

    @Override
    public void onSubscriptionEnd() {
        Record r = getContractDetails().record();
        // Mirrors onSubscriptionStart and is also called from destroy.
        if (r.removeListener(flagsSource, true))
            Control.getInstance().sendRecordUpdate(r);
    }


}
