package cylerel.activity.quotes.edit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import app.table.KeyedTableRow;
import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.table.Expandable;

/**
 * A page editor: the rows (a page's contracts, the portfolio tabs, the details sections) in a
 * list where they can be checked and dragged into another order. The subclass fills the adapter
 * (from the intent's keys, else from storage) and saves in onSaveAndExit; back saves, asking first
 * when needSaveConfirmation() and something changed.
 */
public abstract class BasePageEditActivity2<T extends Expandable> extends BaseActivity<BaseSubscription>
        implements PageEditAdapter.ItemUpdateCallback, BasePageEditAdapter.RowCallback {

    /** In: the page's row ids in order; out (CONTENT_MODIFIED): the edited order. */
    public static final String CONTENT = "cylerel.form.quotes.quotesPageContent";
    public static final String CONTENT_MODIFIED = "cylerel.form.quotes.quotesPageContentModified";
    public static final String PAGE_NAME = "cylerel.form.quotes.id_or_name";
    public static final String SELECTED = "cylerel.selected_items";
    private static final String ORIGINAL_ORDER = "cylerel.form.quotes.quotesPageContentOriginal";

    private String[] m_originalOrder;

    public abstract RecyclerView.Adapter adapter();

    public abstract int contentRes();

    public abstract ItemTouchHelper.Callback itemMoveCallback();

    /** Builds the adapter: from keys (and their checked flags) when given, else from storage. */
    public abstract void fillAdapter(Bundle savedInstanceState, String pageName, String[] keys, boolean[] checked);

    public String loggerName() {
        return getClass().getSimpleName();
    }

    public int titleResId() {
        return NO_TITLE;
    }

    public boolean needSaveConfirmation() {
        return true;
    }

    public boolean isChanged() {
        return isOrderChanged();
    }

    /** Called when a row was checked, unchecked or moved. */
    public void notifyActivity() {
    }

    @Override
    public void onRowChanged() {
        notifyActivity();
    }

    /** The row order the editor started with (isOrderChanged compares with it). */
    public void originalOrder(String[] keys) {
        m_originalOrder = keys;
    }

    public boolean isOrderChanged() {
        return m_originalOrder != null && !Arrays.equals(m_originalOrder, currentKeys());
    }

    @SuppressWarnings("unchecked")
    public T getRow(int position) {
        return (T) rowAt(position);
    }

    private Expandable rowAt(int position) {
        RecyclerView.Adapter adapter = adapter();
        if (adapter instanceof PageEditAdapter) {
            return ((PageEditAdapter) adapter).rowAt(position);
        }
        if (adapter instanceof BasePageEditAdapter) {
            return ((BasePageEditAdapter) adapter).getRowAt(position);
        }
        return null;
    }

    /** The rows' keys in their current order. */
    public String[] currentKeys() {
        RecyclerView.Adapter adapter = adapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        String[] keys = new String[count];
        for (int i = 0; i < count; i++) {
            Expandable row = rowAt(i);
            keys[i] = row instanceof KeyedTableRow ? ((KeyedTableRow) row).getKey() : String.valueOf(row);
        }
        return keys;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setContentView(contentRes());
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null && titleResId() != NO_TITLE) {
            toolbar.setTitleText(getString(titleResId()));
        }
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String[] keys = source != null ? source.getStringArray(CONTENT) : null;
        boolean[] checked = source != null ? source.getBooleanArray(SELECTED) : null;
        fillAdapter(savedInstanceState, getIntent().getStringExtra(PAGE_NAME), keys, checked);
        String[] savedOriginal = savedInstanceState != null ? savedInstanceState.getStringArray(ORIGINAL_ORDER) : null;
        if (savedOriginal != null) {
            m_originalOrder = savedOriginal;
        }
        if (m_originalOrder == null && keys != null) {
            m_originalOrder = keys;
        }
        RecyclerView list = findViewById(R.id.recyclerView);
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(adapter());
            new ItemTouchHelper(itemMoveCallback()).attachToRecyclerView(list);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putStringArray(CONTENT, currentKeys());
        if (m_originalOrder != null) {
            outState.putStringArray(ORIGINAL_ORDER, m_originalOrder);
        }
    }

    @Override
    public void onBackPressed() {
        if (needSaveConfirmation() && isChanged()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.save_changes_question)
                    .setPositiveButton(android.R.string.ok, (d, w) -> onSaveAndExit(new Intent()))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
                    .show();
        } else {
            onSaveAndExit(new Intent());
        }
    }

    /** Hands the edited order back (CONTENT_MODIFIED) and closes. */
    public void onSaveAndExit(Intent intent) {
        Intent result = intent != null ? intent : new Intent();
        result.putExtra(CONTENT_MODIFIED, currentKeys());
        setResult(RESULT_OK, result);
        finish();
    }
}
