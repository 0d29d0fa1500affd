/*
 * Lets the user pick which contract-detail sections are shown and move them around on the shared
 * page-edit screen. fillAdapter builds the rows, either from stored settings or from an array of
 * section keys plus a saved array of flags. The rows live in the adapter, and each row's
 * isExpanded flag is the value that gets saved. onSaveInstanceStateGuarded writes those flags
 * under the same key that fillAdapter reads. isChanged compares the rows in order against the
 * stored settings. onSaveAndExit writes an ordered map of the rows to settings and finishes.
 */
package cylerel.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cylerel.activity.quotes.edit.BasePageEditActivity2;
import cylerel.activity.quotes.edit.ItemMoveCallback;
import cylerel.activity.quotes.edit.PageEditAdapter;
import cylerel.app.R;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.CdSection;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.table.Expandable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import util.StringUtils;

public class CdSectionEditorActivity extends BasePageEditActivity2<CdSectionEditorTableRow> {

    /**
     * Created in fillAdapter. adapter(), onSaveAndExit and itemMoveCallback read it, so they rely
     * on fillAdapter having run first.
     */
    private SectionAdapter m_adapter;

    private static CdSectionEditorTableRow makeRow(CdSection section, boolean selected) {
        return new CdSectionEditorTableRow(section, selected);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    public int titleResId() {
        return R.string.SECTIONS;
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    private Map<CdSection, Boolean> loadAllPossibleSections() {
        return CdSection.defaultSections();
    }

    /**
     * Throws if settings storage is not ready. When StringUtils.isEmpty reports the stored map as
     * empty, the full default set from CdSection.defaultSections() is used instead.
     */
    private Map<CdSection, Boolean> loadAllShownSections() {
        AppSettings as = UserPersistentStorage.getSettings();
        if(as == null) {
            throw new IllegalStateException("User persistent storage not initialized");
        }
        Map<CdSection, Boolean> result = as.getOptions();

        return StringUtils.isEmpty(result) ? loadAllPossibleSections() : result;
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, String ownerColumn, String[] values,
            boolean[] allColumns) {
        ArrayList<CdSectionEditorTableRow> rows = new ArrayList<>();
        if(values == null) {
            // fill from storage
            Map<CdSection, Boolean> options = loadAllShownSections();
            for(CdSection s : options.keySet()) {
                if(s.isAvailable()) {
                    rows.add(makeRow(s, options.get(s)));
                }
            }
        } else {
            // With no saved state, the launching intent's extras are read under the same key, so a
            // caller can pass the initial flags.
            if(savedInstanceState == null) {
                savedInstanceState = getIntent().getExtras();
            }
            // No flag array means every row starts unselected.
            boolean [] selected = savedInstanceState != null ? savedInstanceState.getBooleanArray("cylerel.selected_items") : null;
            Map<CdSection, Boolean> options = loadAllPossibleSections();
            // The label lets the inner loop jump to the next value after the first available
            // match, so each key yields at most one row. Keys with no available match are dropped.
            outerLoop:
            for(int i = 0; i < values.length; i++) {
                String value = values[i];
                if(value == null) {
                    continue;
                }
                // selected is indexed by position in values, not by row. For values {"a", null,
                // "b"}, the null entry still uses up selected[1], and "b" reads selected[2].
                boolean isChecked = selected == null ? false : selected[i];

                for(CdSection optionValue : options.keySet()) {
                    if(StringUtils.areEqual(value, optionValue.getKey()) && optionValue.isAvailable()) {
                        rows.add(makeRow(optionValue, isChecked));
                        continue outerLoop;
                    }
                }
            }
        }
        m_adapter = new SectionAdapter(rows, this);
    }

    @Override
    public PageEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public String loggerName() {
        return "CdSectionEditorActivity";
    }

    @Override
    public boolean needSaveConfirmation() {
        return false;
    }

    /**
     * The LinkedHashMap keeps the adapter's row order, so the order shown on screen is the order
     * stored. Each section maps to its row's isExpanded flag.
     */
    @Override
    public void onSaveAndExit(Intent intent) {
        LinkedHashMap<CdSection, Boolean> mapToSave = new LinkedHashMap<>();
        for (CdSectionEditorTableRow row : (ArrayList<CdSectionEditorTableRow>) m_adapter.getItems()) {
            mapToSave.put(row.getSection(), row.isExpanded());
        }

        AppSettings as = UserPersistentStorage.getSettings();
        // If settings are unavailable nothing is stored, but the activity still reports RESULT_OK
        // and finishes.
        if(as != null) {
            as.setExtraParams(mapToSave);
        }

        setResult(RESULT_OK, intent == null ? new Intent() : intent);
        finish();
    }

    /**
     * Walks the stored available sections in order beside the rows by index. A different section
     * at the same position, or a different flag, counts as a change. For stored [A:true, B:false]
     * and rows [B, A], the first comparison already returns true. Rows beyond the stored ones
     * count only if expanded. Otherwise the answer comes from the base class.
     */
    @Override
    public boolean isChanged() {
        LinkedHashMap<CdSection, Boolean> allPossible = new LinkedHashMap<>(loadAllPossibleSections());
        int rowCnt = 0;
        Map<CdSection, Boolean> shown = loadAllShownSections();
        for(CdSection option : shown.keySet()) {
            if(!option.isAvailable()) {
                continue;
            }
            CdSectionEditorTableRow row = (CdSectionEditorTableRow) adapter().getItem(rowCnt++);
            if(!row.getSection().equals(option)) {
                return true;
            }
            // Boolean.TRUE.equals treats a null stored value as false.
            if(row.isExpanded() != Boolean.TRUE.equals(shown.get(option))) {
                return true;
            }
            allPossible.remove(option);
        }
        // Rows left over after the stored sections are extra sections; an unexpanded extra row is
        // not treated as a change.
        for(; rowCnt < adapter().getRowCount(); rowCnt++) {
            CdSectionEditorTableRow row = (CdSectionEditorTableRow) adapter().getItem(rowCnt);
            if(row.isExpanded()) {
                return true;
            }
        }
        return super.isChanged();
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(m_adapter);
    }

    /**
     * Stores one flag per row in row order, under the key fillAdapter reads back.
     */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        final int count = adapter().getItemCount();
        boolean[] selected = new boolean[count];
        for(int i = 0; i < count; i++) {
            CdSectionEditorTableRow row = (CdSectionEditorTableRow) adapter().getItem(i);
            selected[i] = row.isExpanded();
        }
        outState.putBooleanArray("cylerel.selected_items", selected);
    }

    /**
     * Adapter for the section rows. updateHolder is empty, so all binding goes through setItem on
     * SectionRowHolder.
     */
    public static class SectionAdapter extends PageEditAdapter {

        public SectionAdapter(ArrayList tableRows,
                PageEditAdapter.ItemUpdateCallback pageEditItemUpdateCallback) {
            super(tableRows, pageEditItemUpdateCallback);
        }

        @Override
        public void updateHolder(int position, PageEditAdapter.RowHolder holder) {

        }

        public void bindRow(PageEditAdapter.RowHolder holder, int position) {
            holder.setItem(getItem(position));
        }

        @Override
        public PageEditAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.column_editor_row, parent, false);

            return new SectionRowHolder(view, getCallback());
        }

        /**
         * Casts the holder to RowHolder and goes bindRow, then setItem, then bindItem.
         */
        @Override
        public void onBindViewHolder(PageEditAdapter.EditRowHolder holder, int position) {
            bindRow((PageEditAdapter.RowHolder)holder, position);
        }

        public class SectionRowHolder extends PageEditAdapter.RowHolder {
            public TextView titleText;
            public CheckBox checkBox;
            public SectionRowHolder(View itemView,
                    PageEditAdapter.ItemUpdateCallback pageEditItemUpdateCallback) {
                super(itemView, pageEditItemUpdateCallback);
                titleText = (TextView) itemView.findViewById(R.id.row_text);
                checkBox = (CheckBox) itemView.findViewById(R.id.check_id);
            }

            @Override
            public void setItem(Expandable item) {
                bindItem((CdSectionEditorTableRow)item);
            }

            @Override
            public void onItemClick(Expandable item) {
                toggleItem((CdSectionEditorTableRow)item);
            }

            /**
             * The checkbox state is written only for checkable rows. Non-checkable rows hide the
             * box with INVISIBLE, which keeps its layout space so titles stay aligned.
             */
            public void bindItem(CdSectionEditorTableRow item) {
                super.setItem(item);
                titleText.setText(item.getTitle());
                if(item.isCheckable()) {
                    checkBox.setChecked(item.isChecked());
                }

                checkBox.setVisibility(item.isCheckable() ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Runs the base click handling first, then flips the checkbox from what it currently
             * shows rather than from the item.
             */
            public void toggleItem(CdSectionEditorTableRow item) {
                super.onItemClick(item);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
