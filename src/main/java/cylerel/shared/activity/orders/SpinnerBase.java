package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

import cylerel.shared.util.ExpandedTouchDelegate;

import orders.OrderSpec;
import orders.OrderTypeWithFlags;

/**
 * The drop-down of a list field (OrderListBase): shows the field's current item in the state's text
 * view, and a tap on that view opens the field's items (its SpinnerAdapter) in a popup list; the item
 * picked there is handed to the field (OrderListBase.onItemPicked).
 */
public class SpinnerBase {
    /** What a drop-down is built over: the list field's state. */
    public static class SpinnerConfig extends ListState {
        public SpinnerConfig(ListState state) {
            super(state.getSection());
        }
    }

    private final ListState m_state;
    private Dialog m_dialog;

    public SpinnerBase(ListState state) {
        m_state = state;
    }

    public ListState getState() {
        return m_state;
    }

    /** The item the field holds now. */
    public Object getCurrentItem() {
        return m_state.getOwner().getValue();
    }

    /** Called once the field is built: the text view opens the list, and shows the current item. */
    public void onInit() {
        attachClickListener(m_state.getTextView());
        refreshView();
    }

    /** A tap on the view opens the field's list under it. */
    public void attachClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(this::showDropDown);
        }
    }

    /** Shows the item in the state's text view. */
    public void bindItem(Object item) {
        TextView textView = m_state.getTextView();
        if (textView != null) {
            textView.setText(m_state.getDisplayText(item));
        }
    }

    public void refreshView() {
        bindItem(getCurrentItem());
    }

    /** The text view takes clicks only while the field is enabled. */
    public void onEnabledChanged(boolean isEnabled) {
        TextView textView = m_state.getTextView();
        if (textView != null) {
            textView.setEnabled(isEnabled);
        }
    }

    /** Opens the field's chooser at the anchor, unless the field is disabled. */
    public void showDropDown(View anchor) {
        if (!m_state.getOwner().isEnabled()) {
            return;
        }
        Context context = anchor.getContext();
        showDialog(context instanceof Activity ? (Activity) context : m_state.getOwner().getActivity(), anchor);
    }

    /** The chooser: the field's items in a popup list under the anchor. */
    public void showDialog(Activity activity, View anchor) {
        final OrderListBase owner = m_state.getOwner();
        final ListPopupWindow popup = new ListPopupWindow(anchor.getContext());
        popup.setAnchorView(anchor);
        popup.setAdapter(owner.getAdapter());
        popup.setModal(true);
        int width = getPreferredWidth();
        if (width > 0) {
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            onItemChanged(getCurrentItem(), owner.getAdapter().getItem(position));
        });
        popup.show();
    }

    /** The user picked an item in the chooser (the field held oldValue): the field takes it. */
    public void onItemChanged(Object oldValue, Object newValue) {
        m_state.getOwner().onItemPicked(newValue);
    }

    /** The dialog the chooser shows now (closed by dismissDialog). */
    public void setDialog(Dialog dialog) {
        m_dialog = dialog;
    }

    public void dismissDialog() {
        if (m_dialog != null && m_dialog.isShowing()) {
            m_dialog.dismiss();
        }
        m_dialog = null;
    }

    public SpinnerAdapter getSpinnerAdapter() {
        return m_state.getOwner().getAdapter();
    }

    /** The paint the field's text is drawn with. */
    public TextPaint getPaint() {
        TextView textView = m_state.getTextView();
        return textView != null ? textView.getPaint() : new TextPaint();
    }

    /** The width the chooser wants: that of its widest item's text (0 with no items). */
    public int getPreferredWidth() {
        SpinnerAdapter adapter = getSpinnerAdapter();
        TextPaint paint = getPaint();
        float width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            width = Math.max(width, adapter.measureItemWidth(paint, i));
        }
        return (int) Math.ceil(width);
    }

    /** A larger touch area for the field's view; none by default. */
    public ExpandedTouchDelegate getTouchDelegate() {
        return null;
    }

    /** The field's items changed: the list redraws (also while it is open). */
    public void notifyChanged() {
        m_state.getOwner().getAdapter().notifyDataSetChanged();
        refreshView();
    }

    /**
     * The rows of a list field's drop-down: the field's items, each shown with the field's text for it
     * (the state's display text). Special rows (order type and time-in-force switches, presets) are told
     * apart by getItemViewType (DropDownRowType ids).
     */
    public static class SpinnerAdapter extends ArrayAdapter<Object> {
        private final SpinnerBase m_presenter;
        private final int m_resource;
        private final int m_textViewId;

        public SpinnerAdapter(Context context, int resource, List items, SpinnerBase presenter) {
            this(context, resource, 0, items, presenter);
        }

        @SuppressWarnings("unchecked")
        public SpinnerAdapter(Context context, int resource, int textViewResourceId, List items, SpinnerBase presenter) {
            super(context, resource, textViewResourceId, items);
            m_presenter = presenter;
            m_resource = resource;
            m_textViewId = textViewResourceId;
        }

        public SpinnerBase getPresenter() {
            return m_presenter;
        }

        public LayoutInflater getInflater() {
            return LayoutInflater.from(getContext());
        }

        /** Who hears of what the user does in the list (the field's listener). */
        public OrderEntryPresenter.OrderEntryListener getListener() {
            return m_presenter.getState().getOwner().getListener();
        }

        public String getItemText(int position) {
            return m_presenter.getState().getDisplayText(getItem(position));
        }

        /** The width the row's text takes in the paint. */
        public float getItemWidth(TextPaint tp, int position) {
            return tp.measureText(getItemText(position));
        }

        public float measureItemWidth(TextPaint tmpPaint, int position) {
            return getItemWidth(tmpPaint, position);
        }

        @Override
        public int getItemViewType(int position) {
            return DropDownRowType.getByDisplayName(rowName(getItem(position))).id();
        }

        @Override
        public int getViewTypeCount() {
            return DropDownRowType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : getInflater().inflate(m_resource, parent, false);
            bindView(position, view, false);
            return view;
        }

        /**
         * Shows the row's text in the row view; an item the field does not take is shown disabled, the
         * item marked in the list (OrderListBase.setSelectedItem) activated.
         */
        public void bindView(int position, View view, boolean dropDown) {
            View text = m_textViewId != 0 ? view.findViewById(m_textViewId) : view;
            if (text instanceof TextView) {
                ((TextView) text).setText(getItemText(position));
            }
            OrderListBase owner = m_presenter.getState().getOwner();
            Object item = getItem(position);
            view.setEnabled(owner.isSelectable(item));
            view.setActivated(item != null && item.equals(owner.getSelectedItem()));
        }

        /** Shows the row enabled or not (an item the field does not take). */
        public void setItemEnabled(int position, View view, boolean enabled) {
            view.setEnabled(enabled);
        }

        /** The name DropDownRowType knows a row by: an order type's or a time in force's description. */
        private static String rowName(Object item) {
            if (item instanceof OrderTypeWithFlags) {
                OrderTypeWithFlags type = (OrderTypeWithFlags) item;
                return type.getOrderTypeToken() != null ? type.getOrderTypeToken().getDescription() : null;
            }
            if (item instanceof OrderSpec) {
                OrderSpec spec = (OrderSpec) item;
                return spec.getExchangeKey() != null ? spec.getExchangeKey().getDescription() : null;
            }
            return null;
        }
    }
}
