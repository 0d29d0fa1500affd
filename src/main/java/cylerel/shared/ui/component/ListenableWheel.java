/*
 * Turns a base wheel into a price wheel over a ladder of price levels, with a listener for the
 * dialog's confirm and dismiss. Once setLadder has been given a ladder, the item count, item
 * labels, current index, value and widest label all come from that ladder. Before that, or after
 * it is cleared with null, each of these falls back to the base wheel. The current index is kept
 * here, in m_index, and not in the base wheel. confirm and cancel just pass on to the listener
 * when one is set.
 */
package cylerel.shared.ui.component;

import android.view.ViewGroup;

import dalvarel.SimpleWheelDialog;

/**
 * Price wheel over a price ladder (prices a varying tick apart): the ladder's levels are the
 * items; the dialog's listener hears confirm / dismiss from the wheel.
 */
public class ListenableWheel extends BaseWheel {
    /**
     * Null until setLadder is called; every override checks it to choose between ladder and
     * base-wheel behaviour.
     */
    private PriceLadder m_ladder;
    private SimpleWheelDialog.CallbackListener m_listener;
    private int m_index;

    public ListenableWheel(ViewGroup container) {
        super(container, 1);
    }

    public void setLadder(PriceLadder ladder) {
        m_ladder = ladder;
        // the wheel opens at the ladder's anchor (the value it was given), on the level nearest it
        Double anchor = ladder != null ? ladder.getAnchorPrice() : null;
        // No anchor gives index 0. An anchor at or above the ladder's max price gives the last
        // level. Otherwise half a tick is added before the lookup: with tick 0.05, anchor 10.03
        // looks up 10.055. Math.max keeps a negative lookup result at 0.
        m_index = anchor == null ? 0 : anchor < ladder.getMaxPrice() ? Math.max(0, ladder.indexOfPrice(anchor + ladder.getTickSize() / 2)) : Math.max(0, ladder.levelCount() - 1);
        refresh();
    }

    public void setListener(SimpleWheelDialog.CallbackListener listener) {
        m_listener = listener;
    }

    public void confirm() {
        if (m_listener != null) {
            m_listener.onConfirm();
        }
    }

    public void cancel() {
        if (m_listener != null) {
            m_listener.onDismiss();
        }
    }

    @Override
    public Object getValue() {
        // The level count is checked so that an empty ladder never reaches priceAt and falls back
        // to the base value instead.
        return m_ladder != null && m_ladder.levelCount() > 0 ? m_ladder.priceAt(m_index) : super.getValue();
    }

    @Override
    public String format(double value) {
        // The decimals follow the increment the ladder has at that price, so one ladder can label
        // its levels with different precision.
        return PriceWheel.formatWithStep(value, m_ladder != null ? m_ladder.incrementFor(value) : getStep(), true);
    }

    @Override
    public int getItemsCount() {
        return m_ladder != null ? m_ladder.levelCount() : super.getItemsCount();
    }

    @Override
    public String getItem(int index) {
        return m_ladder != null ? format(m_ladder.priceAt(index)) : super.getItem(index);
    }

    @Override
    public int getCurrentIndex() {
        return m_ladder != null ? m_index : super.getCurrentIndex();
    }

    @Override
    public void setCurrentIndex(int index) {
        if (m_ladder != null) {
            // Clamps into 0..count-1. For an empty ladder, min(-1, index) gives -1, which max
            // lifts to 0.
            m_index = Math.max(0, Math.min(m_ladder.levelCount() - 1, index));
        } else {
            super.setCurrentIndex(index);
        }
    }

    @Override
    public int getMaxTextLength() {
        return m_ladder != null ? m_ladder.maxLabelLength() : super.getMaxTextLength();
    }
}
