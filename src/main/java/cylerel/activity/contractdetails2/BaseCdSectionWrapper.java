package cylerel.activity.contractdetails2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import contractdetails.ContractDetailsHolder;
import control.Record;
import control.RecordListener;
import cylerel.app.R;
import fields.FieldSet;

/**
 * A section of the contract-details screen: a title row (sectionTitle, with room for extras in
 * sectionTitleExtraContainer) above the section's content layout, added to the screen's section
 * container. create() builds it: createSectionView, initViews, initSection(data), bindViews;
 * the screen then hands record updates to onRecordChanged (-> updateFromRecord) and asks
 * getFlags() for the fields the section shows.
 */
public abstract class BaseCdSectionWrapper implements RecordListener {
    /** Told when a section changed what it shows (e.g. more fields): the screen streams them. */
    public interface SectionListener {
        void onSectionChanged(BaseCdSectionWrapper section);
    }

    private final String m_key;
    private final ViewGroup m_parent;
    private final ContractDetailsHost m_host;
    private final ContractDetailsHolder m_data;
    private final int m_layoutId;
    private final String m_title;
    private final boolean m_hiddenUntilShown;
    private View m_sectionView;
    private View m_contentView;
    private boolean m_enabled = true;

    public BaseCdSectionWrapper(String key, ViewGroup parent, ContractDetailsHost host, ContractDetailsHolder data, int layoutId, String title) {
        this(key, parent, host, data, layoutId, title, false);
    }

    /** hiddenUntilShown: the section stays out of sight until its content is shown (web sections). */
    public BaseCdSectionWrapper(String key, ViewGroup parent, ContractDetailsHost host, ContractDetailsHolder data, int layoutId, String title, boolean hiddenUntilShown) {
        m_key = key;
        m_parent = parent;
        m_host = host;
        m_data = data;
        m_layoutId = layoutId;
        m_title = title;
        m_hiddenUntilShown = hiddenUntilShown;
    }

    /** Builds the section into the parent container (once) and fills it. */
    public View create() {
        if (m_sectionView == null) {
            m_sectionView = createSectionView(m_title);
            if (m_hiddenUntilShown) {
                m_sectionView.setVisibility(View.GONE);
            }
            m_parent.addView(m_sectionView);
            setData(m_data);
            createContent(m_data);
            initViews();
            initSection(m_data);
            bindViews();
            if (m_host != null && m_host.activity() instanceof ContractDetailsActivity2) {
                ((ContractDetailsActivity2) m_host.activity()).addSection(this);
            }
        }
        return m_sectionView;
    }

    /** The title row with the given title, then the section's content layout. */
    public View createSectionView(String title) {
        Context context = m_parent.getContext();
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.addView(createTitleView(title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        m_contentView = LayoutInflater.from(context).inflate(m_layoutId, section, false);
        section.addView(m_contentView);
        return section;
    }

    /** The section's title row: the title (sectionTitle) and room for extras (sectionTitleExtraContainer). */
    public View createTitleView(String title) {
        Context context = m_parent.getContext();
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        TextView titleView = new TextView(context);
        titleView.setId(R.id.sectionTitle);
        titleView.setText(title);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout extra = new LinearLayout(context);
        extra.setId(R.id.sectionTitleExtraContainer);
        header.addView(extra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /** Hooks of create(), in this order (setData, createContent and initSection get the section's data); nothing by default. */
    public void createContent(Object data) {
    }

    public void initViews() {
    }

    public void initSection(Object data) {
    }

    public void bindViews() {
    }

    public void setData(Object data) {
    }

    /** The screen turned the section on or off (the section settings): a section turned off is not shown. */
    public void onEnabledChanged(boolean enabled) {
        m_enabled = enabled;
        if (m_sectionView != null) {
            m_sectionView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** The section is turned on (the default; see onEnabledChanged). */
    public boolean isEnabled() {
        return m_enabled;
    }

    /** The contract's conid changed (null: cleared); nothing by default. */
    public void onConidChanged(Integer newConid) {
    }

    /** A record update from the screen (or the record it listens to): shown on the UI thread. */
    @Override
    public void onRecordChanged(final Record record) {
        android.app.Activity activity = m_host != null ? m_host.activity() : null;
        if (activity != null) {
            // an update handed over before the screen released the section (its views are gone) shows nowhere
            activity.runOnUiThread(() -> {
                if (m_contentView != null) {
                    updateFromRecord(record);
                }
            });
        } else {
            updateFromRecord(record);
        }
    }

    public void updateFromRecord(Record record) {
    }

    /** The market-data fields the section shows (none by default). */
    public FieldSet getFlags() {
        return FieldSet.EMPTY;
    }

    @Override
    public FieldSet getFieldSet() {
        return getFlags();
    }

    /** Shows (open) or collapses the section's content. */
    public void setExpanded(boolean open) {
        if (m_contentView != null) {
            m_contentView.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    /** The section's own subscription, the screen subscription's child for the section's key. */
    public cylerel.shared.activity.base.BaseSubscription getSectionSubscription() {
        return m_host != null ? m_host.getSubscription().getOrCreateSection(m_host.activity(), m_key) : null;
    }

    /** Shows or hides the whole section (e.g. when it has something to show or not). */
    public void updateVisibility(boolean visible) {
        if (m_sectionView != null) {
            m_sectionView.setVisibility(visible && m_enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** The section has data to show (its content shows) or none (the content hides; the title row stays). */
    public void setNoneVisible(boolean hasData) {
        if (m_contentView != null) {
            m_contentView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
    }

    /** The screen is shown again (resumed); nothing by default. */
    public void onResume() {
    }

    /** The screen, when it listens to its sections' changes; else null. */
    public SectionListener getListener() {
        return m_host instanceof SectionListener ? (SectionListener) m_host : null;
    }

    /** The key the section's state is saved under in the screen's state. */
    public String getStateKey() {
        return "cylerel.cd.section." + m_key;
    }

    /** The screen saves its state: the section adds its own (nothing by default). */
    public void onSaveState(Bundle outState) {
    }

    /** The screen comes back with its saved state: the section takes its own back (nothing by default). */
    public void onRestoreState(Bundle savedState) {
    }

    /** There is data to show: the screen has its contract's record. */
    public boolean hasData() {
        return m_host != null && m_host.record() != null;
    }

    /** The section's content is shown (not collapsed or hidden). */
    public boolean isExpanded() {
        return m_contentView != null && m_contentView.isShown();
    }

    /** Takes the section out of the screen. */
    public void onDestroy() {
        if (m_sectionView != null) {
            if (m_host != null && m_host.activity() instanceof ContractDetailsActivity2) {
                ((ContractDetailsActivity2) m_host.activity()).removeSection(this);
            }
            m_parent.removeView(m_sectionView);
            m_sectionView = null;
            m_contentView = null;
        }
    }

    public String getKey() {
        return m_key;
    }

    public String getTitle() {
        return m_title;
    }

    public ContractDetailsHost getHost() {
        return m_host;
    }

    public ContractDetailsHolder getData() {
        return m_data;
    }

    /** The whole section (title row and content); null before create(). */
    public View getSectionView() {
        return m_sectionView;
    }

    public View getView() {
        return m_sectionView;
    }

    /** The section's content layout; null before create(). */
    public View getContentView() {
        return m_contentView;
    }

    /** The contract type the section shows its content for (set before the section is shown), null until known. */
    private app.contract.SecType m_contractType;

    /** The section shows its content for that contract type from now on; its views are built first. */
    public void setContractType(app.contract.SecType secType) {
        m_contractType = secType;
        create();
    }

    public boolean hasContractType() {
        return m_contractType != null;
    }

    /** Shows or hides the whole section (see updateVisibility). */
    public void setSectionVisible(boolean visible) {
        updateVisibility(visible);
    }

    /** The section's subscription (the screen subscription's child for the section's key). */
    public ContractDetailsSubscription getSubscription() {
        return (ContractDetailsSubscription) getSectionSubscription();
    }

    /** The section's content layout as the container its rows go into; null before create(). */
    public ViewGroup getContentContainer() {
        return (ViewGroup) m_contentView;
    }

    /** The screen goes away: the section lets go of what it holds and leaves the screen. */
    public void release() {
        onDestroy();
    }
}
