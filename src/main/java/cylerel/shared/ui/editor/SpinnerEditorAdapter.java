package cylerel.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Values of a spinner editor: the choices of its drop-down, their texts, and the value of a typed
 * text (null when the text is no valid value).
 */
public abstract class SpinnerEditorAdapter extends BaseAdapter {
    private final Context m_context;

    protected SpinnerEditorAdapter(Context context) {
        m_context = context;
    }

    public abstract Object parse(String text);

    public String toText(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Position of the choice equal to the value, -1 when there is none.
     */
    public int indexOf(Object value) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
            : LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view).setText(toText(getItem(position)));
        return view;
    }
}
