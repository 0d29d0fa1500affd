package cylerel.activity.contractdetails;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import control.Record;

import cylerel.app.R;

/**
 * The price panel of a contract's screens (trade details, contract details): the contract's info
 * line (e.g. the exchange), its description, last price and change, and a link the record may
 * name (its link target). The panel's text views are looked up by id; a panel lacking one gets it
 * added. update(record, quoteLevel) shows a record update; the quote level (BaseUIUtil.getQuoteLevel)
 * dims a quote that is not real-time.
 */
public class PricePanelViewModel extends BasePricePanel {
    private final Activity m_activity;
    private final View m_panel;
    private final Object m_quoteData;
    private final boolean m_forChineseUS;
    private TextView m_infoView;
    private TextView m_descriptionView;
    private TextView m_lastView;
    private TextView m_changeView;
    private TextView m_linkView;
    private Record m_record;
    private int m_quoteLevel;
    /** The price type label stays hidden (PriceTypePanelViewModel); shown by default. */
    public boolean hidePriceType;
    /** What a tap on the price type label does while the panel is interactive; none by default. */
    public View.OnClickListener priceTypeClickListener;
    private View.OnClickListener m_priceClickListener;
    private boolean m_interactive = true;
    private boolean m_snapshotMode;
    private boolean m_snapshotPending;

    /**
     * @param quoteData what the panel's quote comes from (the screen's quote data), may be null
     * @param forChineseUS the panel follows the Chinese colour convention (up red, down green)
     */
    public PricePanelViewModel(Activity activity, View panel, Object quoteData, boolean forChineseUS) {
        super(activity);
        m_activity = activity;
        m_panel = panel;
        m_quoteData = quoteData;
        m_forChineseUS = forChineseUS;
        setupView();
    }

    public Activity activity() {
        return m_activity;
    }

    public View panel() {
        return m_panel;
    }

    public Object quoteData() {
        return m_quoteData;
    }

    public boolean isForChineseUS() {
        return m_forChineseUS;
    }

    /** Finds (or adds) the panel's views (the constructor does; a second call finds the same views). */
    public void setupView() {
        m_infoView = viewOf(R.id.info_text);
        m_descriptionView = viewOf(R.id.description);
        m_lastView = viewOf(R.id.last_price);
        m_changeView = viewOf(R.id.change);
        m_linkView = m_panel != null ? m_panel.findViewById(R.id.disclaimer_link) : null;
    }

    private TextView viewOf(int id) {
        View found = m_panel != null ? m_panel.findViewById(id) : null;
        if (found instanceof TextView) {
            return (TextView) found;
        }
        TextView added = new TextView(m_activity);
        added.setId(id);
        if (m_panel instanceof ViewGroup) {
            ((ViewGroup) m_panel).addView(added);
        }
        return added;
    }

    public TextView getInfoView() {
        return m_infoView;
    }

    public TextView getDescriptionView() {
        return m_descriptionView;
    }

    /** A tap on the panel's link (shown while the record names a link target). */
    public void setOnLinkClickListener(View.OnClickListener listener) {
        if (m_linkView != null) {
            m_linkView.setOnClickListener(listener);
        }
    }

    /** The contract's symbol shows on the description line. */
    @Override
    public List<TextView> getSymbolViews() {
        return listOf(m_descriptionView);
    }

    @Override
    public List<TextView> getLastViews() {
        return listOf(m_lastView);
    }

    @Override
    public List<TextView> getChangeViews() {
        return listOf(m_changeView);
    }

    /** A record update: its values, and a quote that is not real-time (level above 0) shown dimmed. */
    public void update(Record record, int quoteLevel) {
        m_record = record;
        m_quoteLevel = quoteLevel;
        m_snapshotPending = false;
        refreshPanel();
    }

    /** The quote level the price is shown at (0 real-time); shown at once. */
    public void setQuoteLevel(int quoteLevel) {
        m_quoteLevel = quoteLevel;
        refreshPanel();
    }

    /** A record update at the current quote level; a bond switches the panel to its bond layout. */
    public void onRecord(Record record) {
        update(record, m_quoteLevel);
        if (record != null) {
            updateBondMode("BOND".equals(record.secType()));
        }
    }

    /** The panel shows a bond (subclasses show bond labels); nothing by default. */
    public void updateBondMode(boolean isBond) {
    }

    /** A tap on the price (last and change) runs the listener while the panel is interactive. */
    public void setOnPriceClickListener(View.OnClickListener listener) {
        m_priceClickListener = listener;
        setInteractive(m_interactive);
    }

    public void setInteractive(boolean enabled) {
        m_interactive = enabled;
        for (TextView view : listOf(m_lastView, m_changeView)) {
            view.setOnClickListener(enabled ? m_priceClickListener : null);
        }
    }

    public void setPanelVisible(boolean visible) {
        if (m_panel != null) {
            m_panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The info line (the contract's exchange codes) is shown only when chosen in the settings. */
    public void setExchangesVisible(boolean visible) {
        if (m_infoView != null) {
            m_infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void updateExchangesVisibility(boolean visible) {
        setExchangesVisible(visible);
    }

    /**
     * Snapshot-only market data: the price is a snapshot the user asks for (a tap on the price).
     * True when the panel switched to (or from) snapshot mode now.
     */
    public boolean enableSnapshotMode(boolean enable) {
        if (m_snapshotMode == enable) {
            return false;
        }
        m_snapshotMode = enable;
        updateSnapshotButton();
        return true;
    }

    /** A snapshot was asked for: the price stays dimmed until the snapshot arrives (next update). */
    public void onSnapshotRequested() {
        m_snapshotPending = true;
        updateSnapshotButton();
    }

    /** The price as a snapshot: dimmed while one is pending. */
    public void updateSnapshotButton() {
        refreshPanel();
        if (m_snapshotMode && m_snapshotPending) {
            for (TextView view : listOf(m_lastView, m_changeView)) {
                view.setAlpha(0.3f);
            }
        }
    }

    /** Shows the last record update again. */
    public void refreshPanel() {
        Record record = m_record;
        if (record == null) {
            return;
        }
        updateFromRecord(record);
        float alpha = m_quoteLevel > 0 ? 0.6f : 1f;
        for (TextView view : listOf(m_lastView, m_changeView)) {
            view.setAlpha(alpha);
        }
        if (m_linkView != null) {
            String link = record.getLinkTarget();
            m_linkView.setVisibility(link != null && !link.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
