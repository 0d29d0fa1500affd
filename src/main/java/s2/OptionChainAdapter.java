/*
 * Shows one option chain page as three row-aligned lists (call quote, strike, put quote) that are
 * rebuilt together from m_strikes, so row i of each list always refers to the same strike.
 * fillData loads the page, and showStrikes trims the strikes around the underlying's last price,
 * starts streaming if the page is current, and redraws. Redraws also come from the page tracker's
 * reload listener, from taps and from combo mode changes. In combo mode the calls and puts lists
 * allow several checked rows, and markLegs checks the rows whose contract is a picked leg in the
 * subscription's LegsHolder.
 */
package s2;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contract.ConidExchange;
import app.contract.LegSecType;
import chain.LoadCallback;
import chain.OptionStrike;
import combo.ComboLeg;
import control.Control;
import control.Record;
import cylerel.shared.persistent.ChainSettingsRowData;
import cylerel.shared.ui.PageFlipper;
import cylerel.shared.ui.SyncEventRelativeLayout;
import z7.OptionChainPage;

/**
 * The table of one option chain page: calls on the left, strikes in the middle, puts on the
 * right (bid x ask of each option), the strikes around the underlying's price as many as the
 * chain settings ask for, calls and/or puts as they say. Tapping an option picks it (a leg in the
 * strategy builder); swipes over the table turn the page.
 */
public class OptionChainAdapter {
    private final OptionChainProvider m_provider;
    private final OptionChainPage m_page;
    private final ListView m_callsList;
    private final ListView m_strikesList;
    private final ListView m_putsList;
    private final PageFlipper m_swiper;
    private final List<OptionStrike> m_strikes = new ArrayList<>();
    /**
     * Kept as one instance so that detach removes the same object addReloadListener got; a new
     * method reference at removal would not match it.
     */
    private final Runnable m_reloadListener = this::refresh;
    private boolean m_comboMode;

    /**
     * Registering with the provider appends this adapter to the activity's shared list, so the
     * order of construction is the page index that getCurrentAdapter relies on.
     */
    public OptionChainAdapter(OptionChainProvider provider, OptionChainPage page, ListView callsList, ListView strikesList,
            ListView putsList, PageFlipper swiper, SyncEventRelativeLayout view) {
        m_provider = provider;
        m_page = page;
        m_callsList = callsList;
        m_strikesList = strikesList;
        m_putsList = putsList;
        m_swiper = swiper;
        if (view != null && swiper != null) {
            // Touches on the table are passed to the swiper's gesture handling, so a swipe over
            // the lists turns the page.
            view.setTouchSync(swiper::onGestureTouch);
        }
        if (callsList != null) {
            callsList.setOnItemClickListener((parent, v, position, id) -> onOptionClicked(position, true));
        }
        if (putsList != null) {
            putsList.setOnItemClickListener((parent, v, position, id) -> onOptionClicked(position, false));
        }
        provider.registerAdapter(this);
        if (provider.pageTracker() != null) {
            provider.pageTracker().addReloadListener(m_reloadListener);
        }
    }

    public OptionChainPage page() {
        return m_page;
    }

    /** Loads the page's strikes (once) and shows them. */
    public void fillData() {
        // Both callbacks hop to the UI thread because m_strikes and the list views are touched
        // only there.
        m_page.load(new LoadCallback() {
            @Override
            public void fail(String text) {
                m_provider.activity().runOnUiThread(() -> m_provider.activity().onFail());
            }

            @Override
            public void onLoaded() {
                m_provider.activity().runOnUiThread(() -> showStrikes());
            }
        });
    }

    private void showStrikes() {
        m_strikes.clear();
        m_strikes.addAll(shownStrikes(m_page.strikes()));
        // only the shown page's options stream (each page loads its strikes; the last loaded would win)
        if (m_page == m_provider.subscription().pageTracker().currentPage()) {
            m_provider.activity().requestLegDetails(m_page, shownRights());
        }
        // The redraw runs whether or not streaming started; quotes without a record yet show as
        // empty.
        refresh();
    }

    /** The rights the settings show ("C", "P"). */
    public List<String> shownRights() {
        String display = m_provider.subscription().settingFor(ChainSettingsRowData.DISPLAY);
        if ("C".equals(display)) {
            return Arrays.asList("C");
        }
        if ("P".equals(display)) {
            return Arrays.asList("P");
        }
        return Arrays.asList("C", "P");
    }

    /** The strikes nearest the underlying's last price, as many as the STRIKES setting (all for ALL / none set). */
    private List<OptionStrike> shownStrikes(List<OptionStrike> strikes) {
        String setting = m_provider.subscription().settingFor(ChainSettingsRowData.STRIKES);
        int count;
        // A setting that does not parse as a number falls back to showing every strike, as ALL
        // does.
        try {
            count = setting == null || ChainSettingsRowData.ALL.equals(setting) ? strikes.size() : Integer.parseInt(setting);
        } catch (NumberFormatException e) {
            count = strikes.size();
        }
        if (count >= strikes.size()) {
            return strikes;
        }
        double price = lastPrice(m_provider.subscription().underlyingRecord());
        // center ends as the last index whose strike is at or below the price; with no price (0)
        // it usually stays 0, so the window starts at the top.
        int center = 0;
        for (int i = 0; i < strikes.size(); i++) {
            if (strikes.get(i).strikeNum().doubleValue() <= price) {
                center = i;
            }
        }
        // Centres the window on center and clamps it inside the list: with 20 strikes and count 6,
        // center 10 gives from 7 (rows 7 to 12), center 18 gives min(15, 14) = 14 (rows 14 to 19),
        // center 1 gives max(0, -2) = 0.
        int from = Math.max(0, Math.min(center - count / 2, strikes.size() - count));
        return strikes.subList(from, from + count);
    }

    private static double lastPrice(Record record) {
        try {
            return record != null && record.lastPrice() != null ? Double.parseDouble(record.lastPrice()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * position indexes m_strikes directly, which works only because refresh fills every list in
     * m_strikes order.
     */
    private void onOptionClicked(int position, boolean call) {
        if (position < 0 || position >= m_strikes.size()) {
            return;
        }
        OptionStrike strike = m_strikes.get(position);
        String conidEx = call ? strike.callConidEx() : strike.putConidEx();
        if (conidEx == null || conidEx.isEmpty()) {
            return;
        }
        m_provider.activity().onLegClick(new ConidExchange(conidEx),
                LegSecType.optionOf(m_provider.subscription().optionSecType()), m_page.date(), call);
        // Redraws at once so that the toggled leg's check mark follows the tap.
        refresh();
    }

    /** The options' prices and the picked legs are shown again. */
    public void refresh() {
        if (m_strikesList == null) {
            return;
        }
        // The three lists are filled in one pass so they always have equal length.
        List<String> calls = new ArrayList<>();
        List<String> strikes = new ArrayList<>();
        List<String> puts = new ArrayList<>();
        List<String> rights = shownRights();
        for (OptionStrike strike : m_strikes) {
            strikes.add(strike.strike());
            // A right the settings hide keeps its rows as empty strings instead of being dropped,
            // so it stays aligned with the strikes column.
            calls.add(rights.contains("C") ? quote(strike.callConidEx()) : "");
            puts.add(rights.contains("P") ? quote(strike.putConidEx()) : "");
        }
        setItems(m_callsList, calls);
        setItems(m_strikesList, strikes);
        setItems(m_putsList, puts);
        markLegs();
    }

    private static String quote(String conidEx) {
        if (conidEx == null) {
            return "";
        }
        Record record = Control.getInstance().getRecord(conidEx);
        if (record == null) {
            return "";
        }
        String bid = record.bidPrice();
        String ask = record.askPrice();
        // A missing side shows "-" (for example "1.20 x -"); an option with no record shows an
        // empty cell.
        return (bid != null ? bid : "-") + " x " + (ask != null ? ask : "-");
    }

    private static void setItems(ListView list, List<String> items) {
        if (list != null) {
            if (list.getAdapter() instanceof ArrayAdapter) {
                @SuppressWarnings("unchecked")
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) list.getAdapter();
                // Notification is switched off so clear and addAll do not each redraw the list;
                // one notifyDataSetChanged follows.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
                return;
            }
            // The activated layout lets checked rows show as highlighted once multiple choice mode
            // is on.
            list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_activated_1, items));
        }
    }

    /** In the strategy builder the picked options are shown checked. */
    public void setComboMode(boolean comboMode) {
        m_comboMode = comboMode;
        for (ListView list : new ListView[] {m_callsList, m_putsList}) {
            if (list != null) {
                // With choice mode NONE the check marks set by markLegs have no effect, so leaving
                // combo mode hides them.
                list.setChoiceMode(comboMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
            }
        }
        markLegs();
    }

    private void markLegs() {
        if (!m_comboMode) {
            return;
        }
        // A copy of the legs is taken once for the whole pass.
        List<ComboLeg> legs = m_provider.subscription().getLegsHolder().getLegs();
        for (int i = 0; i < m_strikes.size(); i++) {
            OptionStrike strike = m_strikes.get(i);
            check(m_callsList, i, isLeg(legs, strike.callConidEx()));
            check(m_putsList, i, isLeg(legs, strike.putConidEx()));
        }
    }

    private static boolean isLeg(List<ComboLeg> legs, String conidEx) {
        if (conidEx == null) {
            return false;
        }
        // Contracts are compared by their encoded form, the same way LegsHolder.indexOf matches
        // them.
        String encoded = new ConidExchange(conidEx).encode();
        for (ComboLeg leg : legs) {
            if (leg.getContract().encode().equals(encoded)) {
                return true;
            }
        }
        return false;
    }

    private static void check(ListView list, int position, boolean checked) {
        // Rows the list does not have (count smaller than position) are skipped rather than
        // checked.
        if (list != null && position < list.getCount()) {
            list.setItemChecked(position, checked);
        }
    }

    /** No option is shown picked any more. */
    public void collapseAll() {
        for (ListView list : new ListView[] {m_callsList, m_putsList}) {
            if (list != null) {
                // Only the checks are cleared; m_comboMode is unchanged, so the next markLegs in
                // combo mode checks the legs again.
                list.clearChoices();
                list.requestLayout();
            }
        }
    }

    /** The price columns changed: the rows are drawn again. */
    public void reloadColumns() {
        refresh();
    }

    /** The page is dropped: no more redraws on reload. */
    public void detach() {
        // The provider's registration is not undone here; OptionChainLogic.reset clears the shared
        // adapter list separately.
        if (m_provider.pageTracker() != null) {
            m_provider.pageTracker().removeReloadListener(m_reloadListener);
        }
    }
}
