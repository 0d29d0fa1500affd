/*
 * Adapter base that binds each row in two steps: it first applies selection state through
 * SelectionAdapter.bindSelection, then hands the row's item to the holder's bind method.
 * RecyclerView calls onBindViewHolder, which casts the holder to BindingViewHolder, so a holder of
 * any other type makes the cast throw ClassCastException.
 */
package cylerel.shared.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindingAdapter extends SelectionAdapter
{

    public BindingAdapter() {
    }

    public BindingAdapter( int headers, int footers ) {
        // With this constructor incremental changes are passed to the parent as unsupported.
        super( headers, footers, false );
    }

    public BindingAdapter(int headers, int footers, boolean incrementalChangesSupported) {
        super(headers, footers, incrementalChangesSupported);
    }

    /**
     * Selection is bound before the item, so bind can rely on the selection state already being
     * applied to the holder.
     */
    public void bindItem(BindingViewHolder holder, final int position)
    {
        super.bindSelection( holder, position );
        Object item = getItem( position );
        holder.bind( item );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position)
    {
        BindingViewHolder holder = ( BindingViewHolder ) _holder;
        bindItem( holder, position );
    }

    public static abstract class BindingViewHolder<T> extends SelectionAdapter.SelectionViewHolder {

        public BindingViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
        }

        public BindingViewHolder(View itemView, View secondHeader, SelectionAdapter adapter) {
            super(itemView, secondHeader, adapter);
        }

        public abstract void bind( T itemObject );
    }

}
