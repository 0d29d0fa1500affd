package cylerel.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A ladder wheel whose levels are relative to a base price (the multiplier): the items show each
 * level times the multiplier. The wheel owns its item view (createItemView); tapping an item, or a
 * price view selected beside the wheel (selectView), makes that price the wheel's value and
 * confirms it. Whatever the wheel listens to stops on confirm / cancel (unsubscribe).
 */
public abstract class LadderPriceWheel extends ListenableWheel {
    private final double m_multiplier;
    private WheelView m_itemView;
    private LadderItem[] m_items = new LadderItem[0];
    private int m_rows;

    /** showBidAskLink: whether the wheel offers the bid/ask prices (the subclass shows them). */
    protected LadderPriceWheel(ViewGroup container, double multiplier, boolean showBidAskLink) {
        super(container);
        m_multiplier = multiplier;
    }

    /** The base price the wheel's levels are relative to. */
    public double getMultiplier() {
        return m_multiplier;
    }

    @Override
    public void setLadder(PriceLadder ladder) {
        m_items = adjustLevels(ladder);
    }

    /** Takes the ladder as the wheel's levels; returns the wheel's columns. */
    public LadderItem[] adjustLevels(PriceLadder ladder) {
        // the ladder's display mode is the number of rows the wheel shows
        m_rows = ladder.getDisplayMode();
        super.setLadder(ladder);
        return new LadderItem[]{new LadderItem(ladder)};
    }

    @Override
    public int getMaxTextLength() {
        int max = super.getMaxTextLength();
        for (LadderItem item : m_items) {
            max = Math.max(max, item.getMaxLength());
        }
        return max;
    }

    @Override
    public String format(double value) {
        return formatPrice(value);
    }

    /** The text of a level. */
    public String formatPrice(double price) {
        return super.format(price);
    }

    /** The number a price text stands for, NaN when it is none (a subclass may answer null). */
    public Double parseValue(String text) {
        return parseOrDefault(text, Double.NaN) * m_multiplier;
    }

    /** A price text in the wheel's units (the price over the multiplier), as formatPrice takes it; else defaultValue. */
    public double parseOrDefault(String text, double defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(text.trim().replace(",", "")) / m_multiplier;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The item view of the wheel (a subclass shows its own items). */
    public WheelView createItemView(View.OnClickListener clickListener, String value) {
        return new ItemWheelView(getContainer(), clickListener, value);
    }

    @Override
    public void refresh() {
        ViewGroup container = getContainer();
        if (container == null) {
            return;
        }
        if (m_itemView == null) {
            m_itemView = createItemView(v -> {
                // an item's view is its text, or a row holding it first (the order price wheel's PriceWheelItem)
                View text = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : v;
                if (text instanceof TextView) {
                    onItemClicked(((TextView) text).getText().toString());
                }
            }, getItemsCount() > 0 ? getItem(getCurrentIndex()) : null);
            container.addView(m_itemView);
        }
        if (m_rows > 0 && m_itemView.getItemViewCount() != m_rows + 2) {
            m_itemView.setVisibleItems(m_rows);
        }
        m_itemView.setAdapter(this);
    }

    /** An item was tapped: its price becomes the value and is confirmed. */
    public void onItemClicked(String value) {
        if (select(value)) {
            confirm();
        }
    }

    /** A price view beside the wheel was tapped: its price is taken; any other view just closes the wheel. */
    public void selectView(View view) {
        if (view instanceof TextView && select(((TextView) view).getText().toString())) {
            confirm();
        } else {
            cancel();
        }
    }

    /** Moves to the level nearest the price the text parses to (the ladder's levels are found by price, not walked). */
    private boolean select(String text) {
        Double price = parseValue(text);
        if (price == null || !Double.isFinite(price) || getItemsCount() == 0 || m_items.length == 0) {
            return false;
        }
        PriceLadder ladder = m_items[0].getLadder();
        setCurrentIndex(ladder.indexOfPrice(price / m_multiplier + ladder.getTickSize() / 2));
        return true;
    }

    /** Stops what the wheel listens to. */
    public void unsubscribe() {
    }

    @Override
    public void confirm() {
        unsubscribe();
        super.confirm();
    }

    @Override
    public void cancel() {
        unsubscribe();
        super.cancel();
    }
}
