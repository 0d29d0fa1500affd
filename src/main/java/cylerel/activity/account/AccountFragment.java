/*
 * Builds the settings list in code: a single-line search field above a scrolling column of
 * two-line rows. showRows fills the list from the settings builder obtained through Control. A
 * blank or whitespace-only text shows the top-level entries; other text shows the builder's search
 * results. showRows runs once on creation and again after every text change. Tapping a row opens
 * that item's screen through SettingsActivity.
 */
package cylerel.activity.account;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import control.Control;
import cylerel.activity.config.SettingsActivity;
import cylerel.app.R;
import cylerel.shared.activity.config.SearchIndex;
import cylerel.shared.activity.config.SettingsBuilder;
import cylerel.shared.ui.TextWatcherAdapter;

/**
 * The settings: the search field, then the builder's top-level entries (a screen's caption and summary), or
 * while a word is typed the settings it finds. A row opens its settings screen.
 */
public class AccountFragment extends Fragment {

    /**
     * The row column that showRows empties and refills; it is created in onCreateView, so showRows
     * must not run before that.
     */
    private LinearLayout m_rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(inflater.getContext());
        search.setHint(android.R.string.search_go);
        search.setSingleLine();
        root.addView(search);
        m_rows = new LinearLayout(inflater.getContext());
        m_rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(m_rows);
        root.addView(scroll);
        // An empty pattern shows the top-level entries before anything is typed.
        showRows(inflater, "");
        search.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the whole list; typing only spaces trims to empty and brings
                // back the top-level entries.
                showRows(inflater, s.toString());
            }
        });
        return root;
    }

    /** The rows for the typed pattern: the top-level entries when it is blank, else the search results. */
    private void showRows(LayoutInflater inflater, String pattern) {
        SettingsBuilder builder = Control.instance().getSettingsBuilder();
        List<SearchIndex.SearchItem> items = pattern.trim().isEmpty()
                ? new ArrayList<>(builder.getTopLevelSettings()) : builder.search(pattern);
        // Earlier rows are removed first so results do not pile up across keystrokes.
        m_rows.removeAllViews();
        for (SearchIndex.SearchItem item : items) {
            // The parent supplies layout params, but attachToRoot is false so addView below
            // attaches the row only once.
            View row = inflater.inflate(android.R.layout.simple_list_item_2, m_rows, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(item.title());
            ((TextView) row.findViewById(android.R.id.text2)).setText(item.description());
            row.setOnClickListener(v -> SettingsActivity.openScreen(requireActivity(), item.getScreen()));
            m_rows.addView(row);
        }
    }
}
