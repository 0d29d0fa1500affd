/*
 * Shows the store's strategy list in a ListView. Each rebuild reuses row objects by position,
 * carries an expanded row over by key, skips hidden entries, and picks a row to select. The row
 * factory builds holders and takes its value store from the presenter's subscription.
 */
package app.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cylerel.app.R;
import cylerel.shared.activity.base.ValueStore;
import cylerel.shared.ui.table.RowExpander;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableAdapter;

import java.util.ArrayList;
import java.util.List;

import model.BaseColumnModel;

import strategy.StrategyEntry;
import strategy.StrategyField;
import strategy.StrategyList;

import util.StringUtils;

public class PdfStrategiesAdapter extends TableAdapter
{
    public ArrayListAdapter presenter;
    public ListView listView;

    public PdfStrategiesAdapter(Activity activity, ArrayListAdapter presenter)
    {
        super(activity, R.layout.pdf_strategies_row_layout, 0, new StrategyRowHolderFactory());

        this.presenter = presenter;

        // The adapter attaches itself to the list view before setup runs.
        listView = (ListView) activity.findViewById(R.id.pdf_strategies_list);
        listView.setAdapter(this);
        setup();
    }

    @Override
    public void refresh() {
        super.refresh();
        // The base refresh runs first, then rows are reloaded and the list is redrawn.
        reloadRows();
        notifyDataSetChanged();
    }

    @Override
    public RowExpander createRowFactory() {
        return new StrategyRowFactory();
    }

    public class StrategyRowFactory extends RowExpander {

        public RowHolder createRowHolder(View rowView, StrategyRow column) {
            return new StrategyRowHolderFactory.StrategyRowHolder(rowView);
        }

        @Override
        public ValueStore getSubscription() {
            return presenter.getSubscription();
        }

        @Override
        public RowHolder createCell(View rowView, int cellIndex) {
            return new StrategyRowHolderFactory.StrategyRowHolder(rowView);
        }

        @Override
        public RowHolder createRowCell(View rowView, BaseColumnModel cellHolder) {
            return createRowHolder(rowView, (StrategyRow)cellHolder);
        }

        @Override
        public void refresh() {
            // A refresh requested through the row factory rebuilds the outer adapter.
            PdfStrategiesAdapter.this.rebuild();
        }
    }

    public void updateRows(StrategyRow expandedRow)
    {
        // The adapter's own item list is rewritten in place; its size is saved first so a first
        // fill can be detected after it is cleared.
        final List<BaseColumnModel> existingRows = getItems();
        final int itemsCount = existingRows.size();
        final List<BaseColumnModel> rows = new ArrayList<BaseColumnModel>();
        final StrategyList list = OrderFieldBase.getInstance().getStrategyList();

        int selectedRow = -1;

        if (list != null) {

            final List<StrategyEntry> entries = list.getEntries();

            for (int row = 0; row < entries.size(); row++) {

                StrategyRow existingRow = null;
                // Old rows are matched by index in the entries list, not by key. Because hidden
                // entries still use an index, the match follows entry positions, not the visible
                // row positions.
                if (existingRows.size() > row) {
                    existingRow = (StrategyRow) existingRows.get(row);
                }

                final StrategyEntry entry = entries.get(row);

                if (existingRow == null) {
                    // The expanded row is reused only where no old row exists at that index and
                    // its key matches the entry's key.
                    if (expandedRow != null && StringUtils.isEqual(expandedRow.getKey(), entry.getField(StrategyField.KEY)))
                        existingRow = expandedRow;
                }

                if (!entry.isHidden()) {
                    final StrategyRow strategyRow = new StrategyRow(entry, existingRow);
                    rows.add(strategyRow);
                    // If more than one row is locked, the last one wins; the index points into the
                    // visible rows.
                    if (strategyRow.isLocked())
                        selectedRow = rows.size() - 1;
                }
            }
        }

        existingRows.clear();
        existingRows.addAll(rows);

        notifyDataSetChanged();

        // a locked row takes precedence over selecting the first row
        if (selectedRow == -1) {
            // Example: an empty list filled with 3 unlocked rows selects row 0; refilling a
            // non-empty list with no locked row changes no selection.
            if (rows.size() > 0 && itemsCount == 0)
                selectRow(0);
        } else {
            selectRow(selectedRow);
        }
    }
}
