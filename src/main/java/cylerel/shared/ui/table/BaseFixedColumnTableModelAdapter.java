package cylerel.shared.ui.table;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the tables shown in a RecyclerView (FixedColumnTableLayoutManager keeps the first
 * column in place while the others scroll).
 */
public abstract class BaseFixedColumnTableModelAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
