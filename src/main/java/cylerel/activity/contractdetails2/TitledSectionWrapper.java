package cylerel.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.contract.SecType;

import contractdetails.ContractDetailsHolder;

import control.Control;
import control.Record;

import cylerel.app.R;

/**
 * A contract details section whose title row may carry a bullet (left of the title) and that opens and closes when
 * its title row is tapped (open at first). It keeps the record it last showed (applyRecord).
 */
public abstract class TitledSectionWrapper extends BaseCdSectionWrapper {
    private final String m_titleValue;
    private final boolean m_bullet;
    private boolean m_open = true;
    private View m_titleView;
    private Record m_record;
    private ContractDetailsSubscription m_ownSubscription;

    /**
     * @param titleValue the text shown right of the title ("" none); @param bullet: a bullet left of the title.
     */
    public TitledSectionWrapper(String title, ViewGroup parent, ContractDetailsHost host, ContractDetailsHolder data, int layoutId,
                                String titleValue, boolean bullet) {
        super(title, parent, host, data, layoutId, title);
        m_titleValue = titleValue;
        m_bullet = bullet;
    }

    /** The base title row with a bullet view (R.id.bullet, shown for a bulleted section) first; a tap opens/closes. */
    @Override
    public View createTitleView(String title) {
        LinearLayout row = (LinearLayout) super.createTitleView(title);
        View bullet = new View(row.getContext());
        bullet.setId(R.id.bullet);
        bullet.setBackgroundResource(R.drawable.c5_section_bullet);
        bullet.setVisibility(m_bullet ? View.VISIBLE : View.GONE);
        int size = Math.round(10 * row.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = android.view.Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(size / 2);
        row.addView(bullet, 0, lp);
        if (m_titleValue != null && !m_titleValue.isEmpty()) {
            android.widget.TextView value = new android.widget.TextView(row.getContext());
            value.setText(m_titleValue);
            ((ViewGroup) row.findViewById(R.id.sectionTitleExtraContainer)).addView(value);
        }
        row.setOnClickListener(v -> setOpen(!m_open));
        m_titleView = row;
        return row;
    }

    /** The section's content is open (shown under the title). */
    public boolean isOpen() {
        return m_open;
    }

    public void setOpen(boolean open) {
        if (open != m_open) {
            m_open = open;
            onOpenChanged(open);
        }
    }

    /** The section was opened or closed: its content shows or hides. */
    public void onOpenChanged(boolean open) {
        setExpanded(open);
    }

    /** The record the section shows from now on. */
    public void applyRecord(Record record) {
        m_record = record;
    }

    public Record getRecord() {
        return m_record;
    }

    /** The title row's texts changed: it is laid out again. */
    public void updateTitleLayout() {
        if (m_titleView != null) {
            m_titleView.requestLayout();
        }
    }

    /** The section's own subscription (null: it uses the screen's section subscription). */
    public abstract ContractDetailsSubscription createSubscription(ContractDetailsHost host);

    @Override
    public ContractDetailsSubscription getSubscription() {
        if (m_ownSubscription == null) {
            m_ownSubscription = createSubscription(getHost());
        }
        return m_ownSubscription != null ? m_ownSubscription : super.getSubscription();
    }

    /** The position can be given a delivery intent: a future's, where the user's delivery intents are enabled. */
    public boolean canDeliver(Record record) {
        return record != null && SecType.fromCode(record.getSecType()) == SecType.FUTURES
                && Control.getInstance().pinRequired().isDeliveryIntentEnabled();
    }
}
