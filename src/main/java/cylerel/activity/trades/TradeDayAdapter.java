/*
 * Supplies a RecyclerView with seven fixed day choices: today, yesterday, then five earlier dates.
 * The earlier dates are labelled with the short weekday, short month and day of month in the
 * current locale. Each entry carries a one-bit mask equal to 1 shifted left by its position, so
 * bitIndex can turn an item back into its position for the selection base class. Binding applies
 * the base class's selection state first and then sets the label text on the row's TextView.
 */
package cylerel.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cylerel.app.R;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.ui.SelectionAdapter;

import java.util.Calendar;

import strings.ResourceStrings;

public class TradeDayAdapter extends SelectionAdapter<TradeDayAdapter.DayItem, TradeDayAdapter.DayViewHolder> {

    public static class DayViewHolder extends SelectionViewHolder {

        public final TextView dayLabel;

        public DayViewHolder(TextView item, SelectionAdapter adapter) {
            super(item, adapter);
            dayLabel = item;
        }
    }

    public static class DayItem {
        public final String label;
        public final int mask;

        public DayItem(final int mask, final String label) {
            this.mask = mask;
            this.label = label;
        }
    }

    /**
     * Filled once in the constructor, so index and mask stay in step (mask == 1 << index);
     * getPosition relies on this to map an item back to its row.
     */
    public final DayItem[] items = new DayItem[7];
    public final LayoutInflater inflater;
    public TradeDayAdapter(Context context) {
        items[0] = new DayItem(1, ResourceStrings.getString(R.string.TODAY));
        items[1] = new DayItem(2, ResourceStrings.getString(R.string.YESTERDAY));

        // Remaining entries start two days back
        Calendar cal = Calendar.getInstance();
        // The calendar starts two days back and steps back one day per loop pass, so items 2 to 6
        // cover two to six days before today.
        cal.add(Calendar.DATE, -2);

        for (int i = 2; i < items.length; i++) {
            String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, LanguageManager.getCurrentLocale());
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getCurrentLocale());
            int date = cal.get(Calendar.DATE);

            // For example, i = 4 gives mask 16 and a label for the date four days back.
            items[i] = new DayItem(1 << i,
                    dayOfWeek + " " + month + " " + date);

            cal.add(Calendar.DATE, -1);
        }
        // The inflater is kept for onCreateViewHolder.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each item's mask has exactly one bit set, at the item's position.
     *
     * @param dayItem the item to look up
     * @return the index of the single set bit of the item's mask, or -1 if the item is null
     * or its mask does not have exactly one bit set
     */
    public int bitIndex(final DayItem dayItem) {
        if (dayItem == null || dayItem.mask == 0) {
            return -1;
        }

        // The lowest set bit gives the candidate index, and shifting it out leaves exactly 1 only
        // when no higher bit is set. For mask 16: idx 4, 16 >>> 4 = 1, so 4 is returned. For mask
        // 24: idx 3, 24 >>> 3 = 3, so -1 is returned.
        int idx = Integer.numberOfTrailingZeros(dayItem.mask);
        int nextBit = dayItem.mask >>> idx;
        return nextBit == 1 ? idx : -1;
    }

    @Override
    public int getPosition(Object item) {
        // A non-DayItem argument fails the cast with ClassCastException rather than returning -1.
        return bitIndex((DayItem) item);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public DayItem getItem(int position) {
        return items[position];
    }

    public void bindDayView(DayViewHolder holder, int position) {
        // The selection state is bound before the label is set on the same holder.
        super.bindSelectionState(holder, position);
        TradeDayAdapter.DayItem day = getItem(position);
        holder.dayLabel.setText(day.label);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDayView((DayViewHolder) holder, position);
    }

    @Override
    public TradeDayAdapter.DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root view must be a TextView, or this cast fails.
        TextView view = (TextView) inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false);
        return new DayViewHolder(view, this);
    }
}
