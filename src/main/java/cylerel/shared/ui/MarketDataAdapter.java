package cylerel.shared.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import control.Record;
import cylerel.shared.ui.table.TableColumn;
import fields.FieldIds;

/**
 * The market data grid of the expanded price panel: one row per field the record has a value
 * for (name and value), in field id order. The names shown last are kept (getLastLayout) so the
 * next panel subscribes to the same fields. Made on a record with setItems (the new contract
 * details market data panel), it shows the chosen columns instead, each with its header and the
 * record's value for the column's field; a tap on a cell runs the panel's expander.
 */
public class MarketDataAdapter extends SelectionAdapter<Integer, MarketDataAdapter.FieldViewHolder> {

    public static class FieldViewHolder extends SelectionViewHolder {
        public final TextView nameView;
        public final TextView valueView;

        public FieldViewHolder(LinearLayout row, TextView nameView, TextView valueView, SelectionAdapter adapter) {
            super(row, adapter);
            this.nameView = nameView;
            this.valueView = valueView;
        }
    }

    private static final Map<Integer, String> s_names = new HashMap<>();
    private static volatile List<String> s_lastLayout = new ArrayList<>();

    private final Context m_context;
    private final List<Integer> m_ids = new ArrayList<>();
    private final Map<Integer, String> m_values = new HashMap<>();

    private Record m_record;
    private List<TableColumn> m_columns;
    private final Map<Integer, String> m_columnNames = new HashMap<>();

    public MarketDataAdapter(Context context) {
        m_context = context;
    }

    public MarketDataAdapter(Context context, Record record, Runnable expander) {
        this(context);
        m_record = record;
        setOnItemClickListener((adapter, item, view) -> expander.run());
    }

    /** The columns (TableColumn) shown from now on, in order. */
    public void setItems(List columns) {
        m_columns = new ArrayList<>();
        for (Object column : columns) {
            m_columns.add((TableColumn) column);
        }
        refresh();
    }

    /** Shows the record's values now. */
    public void refresh() {
        if (m_columns == null) {
            updateFromRecord(m_record);
            return;
        }
        m_ids.clear();
        m_values.clear();
        m_columnNames.clear();
        for (TableColumn column : m_columns) {
            Integer[] fields = column.getFieldIds();
            if (fields.length > 0 && fields[0] != null && !m_ids.contains(fields[0])) {
                m_ids.add(fields[0]);
                m_columnNames.put(fields[0], column.getHeaderText());
                m_values.put(fields[0], m_record != null ? m_record.getString(fields[0]) : null);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Names (FieldIds constants) of the fields shown last, in order.
     */
    public List<String> getLastLayout() {
        return new ArrayList<>(s_lastLayout);
    }

    public void updateFromRecord(Record record) {
        if (record == null) {
            return;
        }
        Map<Integer, String> values = new TreeMap<>(record.allValues());
        values.values().removeIf(v -> v == null || v.isEmpty());
        m_values.clear();
        m_values.putAll(values);
        m_ids.clear();
        m_ids.addAll(values.keySet());
        List<String> layout = new ArrayList<>();
        for (Integer id : m_ids) {
            layout.add(nameOf(id));
        }
        s_lastLayout = Collections.unmodifiableList(layout);
        notifyDataSetChanged();
    }

    static synchronized String nameOf(int fieldId) {
        if (s_names.isEmpty()) {
            for (Field f : FieldIds.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    try {
                        s_names.putIfAbsent(f.getInt(null), f.getName());
                    } catch (IllegalAccessException e) {
                        // public constants only
                    }
                }
            }
        }
        String name = s_names.get(fieldId);
        return name != null ? name : String.valueOf(fieldId);
    }

    @Override
    public Integer getItem(int position) {
        return m_ids.get(position);
    }

    @Override
    public int getItemCount() {
        return m_ids.size();
    }

    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(m_context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (8 * m_context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        TextView name = new TextView(m_context);
        TextView value = new TextView(m_context);
        value.setGravity(Gravity.END);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FieldViewHolder(row, name, value, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        FieldViewHolder holder = (FieldViewHolder) viewHolder;
        bindSelection(holder, position);
        int id = m_ids.get(position);
        holder.nameView.setText(m_columnNames.containsKey(id) ? m_columnNames.get(id) : nameOf(id));
        holder.valueView.setText(m_values.get(id));
    }
}
