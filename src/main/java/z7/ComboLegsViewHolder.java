package z7;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import combo.ComboLeg;
import control.Control;
import control.Record;
import cylerel.app.R;
import s1.ComboState;
import s1.LegsHolder;
import s2.OptionChainSubscription;

/**
 * The picked legs in the strategy builder sheet (R.id.combo_legs_holder): one row per leg (its
 * symbol and ratio); in edit mode a tap takes a leg out. The legs' buttons (add to watchlist,
 * order) are enabled while there are legs.
 */
public class ComboLegsViewHolder implements LegsHolder.ComboLegsListener {
    private final ViewGroup m_holder;
    private final View m_addToWatchlistButton;
    private final View m_orderButton;
    private final OptionChainSubscription m_subscription;
    private boolean m_editMode;

    public ComboLegsViewHolder(View bottomSheet, View addToWatchlistButton, View orderButton, OptionChainSubscription subscription) {
        View holder = bottomSheet != null ? bottomSheet.findViewById(R.id.combo_legs_holder) : null;
        m_holder = holder instanceof ViewGroup ? (ViewGroup) holder : null;
        m_addToWatchlistButton = addToWatchlistButton;
        m_orderButton = orderButton;
        m_subscription = subscription;
        subscription.getLegsHolder().addListener(this);
        updateStockLeg(true);
    }

    public void setEditMode(boolean editMode) {
        m_editMode = editMode;
    }

    /** The sheet is left: no more rows, no more listening. */
    public void reset() {
        m_subscription.getLegsHolder().removeListener(this);
        if (m_holder != null) {
            m_holder.removeAllViews();
        }
    }

    /** Draws the leg rows again (a leg's record, e.g. the underlying's, changed; force: also when unchanged). */
    public void updateStockLeg(boolean force) {
        List<ComboLeg> legs = m_subscription.getLegsHolder().getLegs();
        boolean hasLegs = !legs.isEmpty();
        if (m_addToWatchlistButton != null) {
            m_addToWatchlistButton.setEnabled(hasLegs);
        }
        if (m_orderButton != null) {
            m_orderButton.setEnabled(hasLegs);
        }
        if (m_holder == null || (!force && m_holder.getChildCount() == legs.size())) {
            return;
        }
        m_holder.removeAllViews();
        for (int i = 0; i < legs.size(); i++) {
            final int legId = i;
            ComboLeg leg = legs.get(i);
            Record record = Control.getInstance().getRecord(leg.getContract().encode());
            String name = record != null && record.symbol() != null ? record.symbol() : leg.getContract().encode();
            TextView row = new TextView(m_holder.getContext());
            row.setText(m_holder.getContext().getString(R.string.option_chain_leg,
                    (leg.getPosition() > 0 ? "+" : "") + (int) leg.getPosition(), name));
            row.setOnClickListener(v -> {
                if (m_editMode) {
                    m_subscription.getLegsHolder().removeLeg(legId);
                }
            });
            m_holder.addView(row);
        }
    }

    @Override
    public void onLegUpdated(int legId) {
        // a ratio change keeps the count: redraw the rows
        if (m_holder != null) {
            m_holder.post(() -> updateStockLeg(true));
        }
    }

    @Override
    public void onStateChanged(ComboState state) {
        // the rows follow the count (onLegCountChanged)
    }

    @Override
    public void onLegCountChanged(int count) {
        if (m_holder != null) {
            m_holder.post(() -> updateStockLeg(true));
        } else {
            updateStockLeg(true);
        }
    }
}
