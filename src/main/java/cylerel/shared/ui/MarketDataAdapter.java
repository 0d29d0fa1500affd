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

import control.Record;
import app.contract.SecType;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableColumns;
import fields.FieldIds;

/**
 * The market data grid of the expanded price panel and of the new contract details market data
 * panel: the columns of a layout, each with its header and the record's value for the column's
 * field, those of the record's contract kind (TableColumns.contractLayout) unless setItems gave
 * others. The fields shown last are kept by name (getLastLayout) so the next panel subscribes to
 * the same fields. A tap on a cell runs the panel's expander.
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

    /** The columns (TableColumn) shown from now on, in order: a layout's, whose changes it shows. */
    public void setItems(List columns) {
        m_columns = (List<TableColumn>) columns;
        refresh();
        List<String> layout = new ArrayList<>();
        for (Integer id : m_ids) {
            layout.add(nameOf(id));
        }
        s_lastLayout = Collections.unmodifiableList(layout);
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
            Integer[] fields = column.getColumnIds();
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

    /** Shows the record's values of its contract kind's layout (TableColumns.contractLayout) when no columns were set. */
    public void updateFromRecord(Record record) {
        if (record == null) {
            return;
        }
        m_record = record;
        if (m_columns == null) {
            m_columns = TableColumns.contractLayout(SecType.fromCode(record.secTypeCode()).webAppColumnsKey()).getColumns();
        }
        refresh();
        List<String> layout = new ArrayList<>();
        for (Integer id : m_ids) {
            layout.add(nameOf(id));
        }
        s_lastLayout = Collections.unmodifiableList(layout);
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
        holder.nameView.setText(m_columnNames.get(id));
        holder.valueView.setText(m_values.get(id));
    }
}
