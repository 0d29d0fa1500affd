package cylerel.shared.ui.component;

/**
 * A column of a price wheel built over a price ladder: its levels are the column's items, and its
 * width follows the longest level text.
 */
public class LadderItem {
    private final PriceLadder m_ladder;

    public LadderItem(PriceLadder ladder) {
        m_ladder = ladder;
    }

    public PriceLadder getLadder() {
        return m_ladder;
    }

    /** The longest text of the column's items. */
    public int getMaxLength() {
        return m_ladder != null ? m_ladder.maxLabelLength() : 0;
    }
}
