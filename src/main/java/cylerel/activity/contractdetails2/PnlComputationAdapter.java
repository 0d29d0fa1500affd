/*
 * Fills a RecyclerView with the steps of a P&L computation, one row per
 * PnlComputationResponse.Entry, with its label on the left and its value on the right. setItems
 * replaces the adapter's own list and redraws everything. onCreateViewHolder builds each row in
 * code as two equal-width text columns, and onBindViewHolder copies an entry's label and value
 * into them.
 */
package cylerel.activity.contractdetails2;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import contract.PnlComputationResponse;

/** The steps of a P&L computation (PnLComputationBottomSheetFragment): one row per entry, its label and its value. */
public class PnlComputationAdapter extends RecyclerView.Adapter<PnlComputationAdapter.EntryHolder> {
    private final Context m_context;
    private final List<PnlComputationResponse.Entry> m_items = new ArrayList<>();

    public PnlComputationAdapter(Context context) {
        m_context = context;
    }

    /** Shows these entries instead of the previous ones. */
    public void setItems(List<PnlComputationResponse.Entry> items) {
        // The entries are copied into the adapter's own list, so a later change to the caller's
        // list does not alter the shown rows; a null list leaves the table empty.
        m_items.clear();
        if (items != null) {
            m_items.addAll(items);
        }
        // The whole list is replaced, so every row is redrawn rather than only the changed
        // positions.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(m_context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Six density-independent pixels become screen pixels, e.g. density 2.0 gives 12 px of
        // padding above and below each row.
        int pad = Math.round(6 * m_context.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        TextView label = new TextView(m_context);
        TextView value = new TextView(m_context);
        value.setGravity(Gravity.END);
        // A width of 0 with weight 1 on both columns splits the row width evenly, so label and
        // value each take half and the value is aligned to the end of its half.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // RecyclerView needs its own LayoutParams on item views; MATCH_PARENT makes the row span
        // the list's width.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new EntryHolder(row, label, value);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
        PnlComputationResponse.Entry entry = m_items.get(position);
        holder.label.setText(entry.label());
        holder.value.setText(entry.value());
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        EntryHolder(LinearLayout row, TextView label, TextView value) {
            super(row);
            this.label = label;
            this.value = value;
        }
    }
}
