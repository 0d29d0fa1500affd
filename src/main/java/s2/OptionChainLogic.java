package s2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import app.broker.AppServices;
import app.contract.ConidExchange;
import app.contract.LegSecType;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.app.R;
import cylerel.shared.ui.PageFlipper;
import fields.FieldIds;
import fields.FieldSet;
import marketdata.OrderSubscription;
import oca.OcaFragmentCallbacks;
import utils.ExpiryList;
import z7.OptionChainLogicConfig;
import z7.OptionChainPage;
import z7.PageTracker;

/**
 * The legacy option chain screen's behaviour: the page swiper of the expirations, the expiry and
 * exchange pickers, the market data of the shown options, what a tap on an option does (a leg of
 * the strategy in the builder; else the option is handed back to the caller or its details
 * open), and the load failure message.
 */
public class OptionChainLogic {
    /** The dialog telling the chain could not be loaded. */
    public static final int DIALOG_LOAD_FAILED = 119;
    private static final FieldSet OPTION_FIELDS = new FieldSet(FieldIds.BID, FieldIds.ASK, FieldIds.LAST_PRICE);

    private final OptionChainProvider m_provider;
    private final int m_expiriesViewId;
    private final List<Record> m_optionRecords = new ArrayList<>();
    private final OrderSubscription m_optionFields = new OrderSubscription(record -> refreshCurrentPage(), OPTION_FIELDS);
    private OptionChainLogicConfig m_config;
    private PageFlipper m_swiper;
    private boolean m_targetActivity;
    private boolean m_modeChanged;
    private ExpiryList m_shownExpiries = new ExpiryList();

    public OptionChainLogic(OptionChainProvider provider, int expiriesViewId) {
        m_provider = provider;
        m_expiriesViewId = expiriesViewId;
    }

    /** The chosen option goes back to the screen that opened the chain (else its details open). */
    public void setTargetActivity(boolean targetActivity) {
        m_targetActivity = targetActivity;
    }

    public boolean isTargetActivityDefined() {
        return m_targetActivity;
    }

    public void setConfig(OptionChainLogicConfig config) {
        m_config = config;
    }

    public PageFlipper getSwiper() {
        return m_swiper;
    }

    public void setSwiper(PageFlipper swiper) {
        m_swiper = swiper;
    }

    /** Streams the bid/ask/last of the page's options of those rights (replacing the page shown before). */
    public void requestLegDetails(OptionChainPage page, List<String> rights) {
        unsubscribeOptions();
        List<Record> records = new ArrayList<>();
        for (String conidEx : page.contracts(rights)) {
            Record record = Control.getInstance().buildRecordForRequest(new ConidExchange(conidEx));
            if (record != null) {
                record.addListener(m_optionFields);
                records.add(record);
            }
        }
        synchronized (m_optionRecords) {
            m_optionRecords.addAll(records);
        }
        if (!records.isEmpty()) {
            // with the underlying's record: each request replaces the one before (the price panel's)
            Control.getInstance().sendRecordsWithAccount(true, records, m_provider.subscription().underlyingRecord());
        }
    }

    private void unsubscribeOptions() {
        synchronized (m_optionRecords) {
            for (Record record : m_optionRecords) {
                record.removeListener(m_optionFields);
            }
            m_optionRecords.clear();
        }
    }

    private void refreshCurrentPage() {
        m_provider.activity().runOnUiThread(() -> {
            OptionChainAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                adapter.refresh();
            }
        });
    }

    /**
     * A tap on an option: in the strategy builder it is added as a leg (bought) or taken out again;
     * otherwise it is handed back to the caller (target activity) or its details open. True when handled.
     */
    public boolean handleLegClick(ConidExchange leg, LegSecType type, String expiry, boolean call) {
        OptionChainSubscription subscription = m_provider.subscription();
        if (subscription == null || leg == null) {
            return false;
        }
        if (subscription.isComboMode()) {
            subscription.getLegsHolder().toggleLeg(leg, 1);
            return true;
        }
        OptionChainActivity activity = m_provider.activity();
        ContractDetailsData data = new ContractDetailsData(new ConidKey(leg));
        if (m_targetActivity) {
            activity.setResult(OptionChainActivity.RESULT_OK, new Intent().putExtra(ContractDetailsData.EXTRA, data));
            activity.finish();
        } else {
            Intent intent = new Intent(activity, AppServices.getRouter().contractDetailsActivity());
            intent.putExtra(ContractDetailsData.EXTRA, data);
            activity.startActivity(intent);
        }
        return true;
    }

    public void onDestroy() {
        unsubscribeOptions();
        for (OptionChainAdapter adapter : m_provider.adapters()) {
            adapter.detach();
        }
    }

    /** The chain starts over (other exchange or settings): pages, adapters and streams are dropped. */
    public void reset() {
        onDestroy();
        m_provider.clearAdapters();
        m_shownExpiries = new ExpiryList();
    }

    /** The builder was switched on or off; back off, the current page is drawn again. */
    public void setModeChanged(boolean modeChanged) {
        m_modeChanged = modeChanged;
        if (!modeChanged) {
            refreshCurrentPage();
        }
    }

    public boolean isModeChanged() {
        return m_modeChanged;
    }

    public void setComboActive(boolean active) {
        OptionChainSubscription subscription = m_provider.subscription();
        if (subscription != null) {
            subscription.setComboMode(active);
        }
        for (OptionChainAdapter adapter : m_provider.adapters()) {
            adapter.setComboMode(active);
        }
    }

    /** The logic's own dialogs (the load failure); null for other ids. */
    public Dialog createDialog(int id) {
        if (id == DIALOG_LOAD_FAILED) {
            return new AlertDialog.Builder(m_provider.activity())
                    .setMessage(R.string.option_chain_load_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return null;
    }

    public void handleFail() {
        m_provider.activity().showDialog(DIALOG_LOAD_FAILED);
    }

    /** The expirations: all, regular, weekly, and the shown ones (a page each) in the expiry picker. */
    public void setExpiries(ExpiryList all, ExpiryList regular, ExpiryList weekly, ExpiryList shown) {
        m_shownExpiries = shown;
        View view = m_provider.activity().findViewById(m_expiriesViewId);
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, shown));
            PageTracker tracker = m_provider.pageTracker();
            if (tracker != null && tracker.currentIndex() < shown.size()) {
                spinner.setSelection(tracker.currentIndex());
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    selectExpiry(m_shownExpiries.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // the shown page stays
                }
            });
        }
        OptionChainAdapter current = getCurrentAdapter();
        if (m_swiper != null && current != null) {
            m_swiper.gotoPage(m_provider.adapters().indexOf(current));
        }
    }

    /** The exchanges the chain is listed on; picking one loads its chain. */
    public void loadExchangeChoices(Spinner spinner, final OptionChainActivity activity, final ExpiryList exchanges) {
        if (spinner == null) {
            return;
        }
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, exchanges));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                activity.onExchangeChanged(exchanges.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // the shown exchange stays
            }
        });
    }

    public ArrayList<OptionChainAdapter> getAdapters() {
        return m_provider.adapters();
    }

    /** Back on screen: the shown page's options are streamed again. */
    public void onResume() {
        OptionChainAdapter adapter = getCurrentAdapter();
        if (adapter != null && adapter.page().isLoaded()) {
            requestLegDetails(adapter.page(), adapter.shownRights());
        }
    }

    /** Swipes anywhere on the screen turn the page. */
    public boolean handleTouch(MotionEvent event) {
        return m_swiper != null && m_swiper.onGestureTouch(event);
    }

    /** The title bar follows the underlying: "SYMBOL last". */
    public OcaFragmentCallbacks getHeaderListenable() {
        return record -> {
            if (m_config != null && m_config.toolbar() != null) {
                String last = record.lastPrice();
                m_provider.activity().runOnUiThread(() -> m_config.toolbar().setTitleText(
                        last != null ? m_config.symbol() + " " + last : m_config.symbol()));
            }
        };
    }

    /** The adapter of the shown page; null before the pages are made. */
    public OptionChainAdapter getCurrentAdapter() {
        PageTracker tracker = m_provider.pageTracker();
        List<OptionChainAdapter> adapters = m_provider.adapters();
        int index = tracker != null ? tracker.currentIndex() : -1;
        return index >= 0 && index < adapters.size() ? adapters.get(index) : null;
    }

    /** Shows the page of that expiration date. */
    public void selectExpiry(String date) {
        PageTracker tracker = m_provider.pageTracker();
        int index = tracker != null ? tracker.indexOfDate(date) : -1;
        if (index < 0) {
            return;
        }
        tracker.setCurrentIndex(index);
        if (m_swiper != null && m_swiper.getDisplayedPage() != index) {
            m_swiper.gotoPage(index);
        }
        onResume();
    }

    /** The swiper stopped on a page: it becomes the current one and its options are streamed. */
    public void onSwipeAnimationEnded() {
        PageTracker tracker = m_provider.pageTracker();
        if (m_swiper != null && tracker != null) {
            tracker.setCurrentIndex(m_swiper.getDisplayedPage());
        }
        OptionChainAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.refresh();
        }
        onResume();
    }
}
