/*
 * Renders the rows an ExpirationDataProvider builds as three kinds of view: a bold expiration
 * header, a position row with symbol and size, and a thin separator line. The constructor hands
 * the core an empty table layout and ties both the adapter and the provider to the same
 * subscription. getItemViewType picks the kind from each ExpirationRowItem, onCreateViewHolder
 * builds the matching views in code, and onBindViewHolder fills them by child position.
 */
package cylerel.activity.exercise;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cylerel.activity.portfolio.BaseRegularPortfolioFragment;
import cylerel.activity.portfolio.PortfolioTableCore;
import cylerel.shared.ui.table.FixedColumnRowLayout;
import cylerel.shared.ui.table.TableLayout;

import java.util.ArrayList;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import uportfolio.UPortfolioType;

/**
 * The option expiration list's table: per expiration date a header, the option positions
 * (symbol | position size) and a separator line.
 */
public class ExpirationAdapter extends PortfolioTableCore {
    /**
     * getItemViewType and onCreateViewHolder must agree on these three values.
     */
    private static final int TYPE_POSITION = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SEPARATOR = 2;

    public ExpirationAdapter(BaseRegularPortfolioFragment<?> fragment, ExpirationSubscription subscription,
                             ExpirationDataProvider dataProvider) {
        super(fragment.tableContext(), UPortfolioType.OPTION_EXERCISE, dataProvider, -1, -1, -1,
                new TableLayout(new ArrayList()));
        // The adapter and the data provider share this one subscription, so both follow the same
        // subscribe and unsubscribe calls.
        setHost(subscription);
        dataProvider.setSubscription(subscription);
    }

    @Override
    public int getItemViewType(BaseColumnModel row) {
        // Every row must be an ExpirationRowItem or the cast fails. The header test comes first,
        // and a separator is a non-header with no position, so any other row is treated as a
        // position.
        ExpirationRowItem item = (ExpirationRowItem) row;
        return item.isHeader() ? TYPE_HEADER : item.isSeparator() ? TYPE_SEPARATOR : TYPE_POSITION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The padding is 12dp in pixels, truncated; at density 2 it is 24px, so headers get 12px
        // below and position rows get 12px above and below.
        int pad = dp(context, 12);
        if (viewType == TYPE_SEPARATOR) {
            View line = new View(context);
            // The (int) cast can truncate one dp to 0 on low density screens (0.75 becomes 0), so
            // Math.max keeps the line at least one pixel tall.
            line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1))));
            line.setBackgroundColor(0x1F000000);
            return new RecyclerView.ViewHolder(line) {};
        }
        if (viewType == TYPE_HEADER) {
            TextView title = new TextView(context);
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setPadding(pad, pad, pad, pad / 2);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            return new RecyclerView.ViewHolder(title) {};
        }
        // One piece: the list does not scroll the size column sideways.
        FixedColumnRowLayout row = new FixedColumnRowLayout(context);
        row.setFixedColumnEnabled(false);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(pad, pad / 2, pad, pad / 2);
        TextView symbol = new TextView(context);
        // The symbol takes width 0 with weight 1, so it fills the space the end-aligned,
        // wrap-width size column leaves.
        row.addView(symbol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView size = new TextView(context);
        size.setGravity(Gravity.END);
        row.addView(size, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpirationRowItem item = (ExpirationRowItem) getItem(position);
        // A separator has no text to bind, and a null item leaves the view as it is.
        if (item == null || item.isSeparator()) {
            return;
        }
        if (item.isHeader()) {
            ((TextView) holder.itemView).setText(item.title());
            return;
        }
        PortfolioPosition option = item.getPosition();
        // Child 0 is the symbol and child 1 is the size, in the order onCreateViewHolder added
        // them.
        LinearLayout row = (LinearLayout) holder.itemView;
        // The local symbol is shown when it is non-empty; otherwise the plain symbol is used.
        String local = option.getLocalSymbol();
        ((TextView) row.getChildAt(0)).setText(local != null && !local.isEmpty() ? local : option.getSymbol());
        ((TextView) row.getChildAt(1)).setText(option.getPositionSize());
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with the context's display metrics, dropping the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
