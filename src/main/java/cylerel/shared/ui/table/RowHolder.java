package cylerel.shared.ui.table;

import android.content.Context;
import android.view.View;

import model.BaseColumnModel;
import model.TableRow;

/**
 * Binds one cell (or one row part) of a table row view to the row's model. The adapter calls
 * bindNested for every bind; it passes down a chain of binding steps that holders override at
 * the step they need:
 * bindNested -> bindItem -> bind(int, model) -> bindRow(int, model) -> bindCell(model, int)
 * -> bindRow(model) -> bind(model) -> update(model) -> updateRow(TableRow, int) -> bindView(TableRow).
 * A step that is overridden without calling super ends the chain there.
 */
public class RowHolder {
    public final View m_view;
    private int m_position = -1;
    private BaseColumnModel m_model;

    public RowHolder(View view) {
        m_view = view;
    }

    public View getView() {
        return m_view;
    }

    public Context getContext() {
        return m_view != null ? m_view.getContext() : null;
    }

    /**
     * Position of the row last bound, -1 before the first bind.
     */
    public int getPosition() {
        return m_position;
    }

    /**
     * The row model last bound, null before the first bind.
     */
    public BaseColumnModel getModel() {
        return m_model;
    }

    public void bindNested(int position, BaseColumnModel model) {
        m_position = position;
        m_model = model;
        bindItem(position, model);
    }

    public void bindItem(int position, BaseColumnModel model) {
        bind(position, model);
    }

    public void bind(int position, BaseColumnModel model) {
        bindRow(position, model);
    }

    public void bindRow(int position, BaseColumnModel model) {
        bindCell(model, position);
    }

    public void bindCell(BaseColumnModel model, int position) {
        bindRow(model);
    }

    public void bindRow(BaseColumnModel model) {
        bind(model);
    }

    public void bind(BaseColumnModel model) {
        update(model);
    }

    /**
     * Models that are table rows go on to updateRow; others end here.
     */
    public void update(BaseColumnModel model) {
        if (model instanceof TableRow) {
            updateRow((TableRow) model, m_position);
        }
    }

    public void updateRow(TableRow row, int position) {
        bindView(row);
    }

    /**
     * Last step of the chain. A holder with no views of its own binds nothing.
     */
    public void bindView(TableRow row) {
    }

    /**
     * A holder that builds its own row part returns it here after the bind, so the adapter lays it
     * out like a row; plain cell holders build none.
     */
    public View createRowView(View rowView, BaseColumnModel model) {
        return null;
    }

    /**
     * The view this holder fills inside the row view: for a non-grouped column it spans the row.
     */
    public View getRowView(View rowView, BaseColumnModel model) {
        return m_view;
    }
}
