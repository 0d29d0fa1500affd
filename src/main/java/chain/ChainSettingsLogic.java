/*
 * All choices live in one key-to-text map. A key that is absent means nothing is chosen. The
 * constructor fills the map from a saved Bundle if there is one, and otherwise from stored
 * settings. init() then builds the views and shows the map. onPause, saveState and saveAndExit
 * read the text fields back into the map first. onResume draws the map again. saveAndExit writes
 * each key into its store, or removes it there. The text fields exist only after init(), and
 * readEdits and showValues skip them while they are null.
 */
package chain;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cylerel.app.R;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.ChainSettingsRowData;
import cylerel.shared.persistent.UserPersistentStorage;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * The option chain's settings screen for one contract: how many strikes (or how many standard
 * deviations around the price), which expirations, calls and/or puts, and the trading class. The
 * strikes choices are the user's for every chain (settings map); the others are kept per contract
 * (AppSettings params of the conid@exchange). saveAndExit stores them and closes with RESULT_OK,
 * so the chain reloads with them.
 */
public class ChainSettingsLogic {
    /**
     * The standard deviation range is stored in the same global settings map as the strike count.
     */
    public static final String STANDARD_DEVIATION = "STANDARD_DEVIATION";
    private static final String STATE_KEY = "cylerel.chainsettings.values";
    /**
     * These sections become radio groups. The trading class is a text field and is not in this
     * list.
     */
    private static final String[] CHOICE_SECTIONS = {ChainSettingsRowData.STRIKES, ChainSettingsRowData.TIME_PERIOD,
            ChainSettingsRowData.DISPLAY};

    private final Activity m_activity;
    private final ViewGroup m_root;
    private final String m_conIdEx;
    private final String m_defaultSection;
    /**
     * Holds each row id or typed text by section key. It is copied into the saved Bundle and into
     * the settings.
     */
    private final Map<String, String> m_values = new HashMap<>();
    /**
     * Maps each section key to its view, used for checking buttons and as the scroll target.
     */
    private final Map<String, View> m_sectionViews = new HashMap<>();
    private EditText m_stdDevEdit;
    private EditText m_tradingClassEdit;

    public ChainSettingsLogic(Activity activity, ViewGroup root, String conIdEx, String defaultSection, Bundle savedInstanceState) {
        m_activity = activity;
        m_root = root;
        m_conIdEx = conIdEx;
        m_defaultSection = defaultSection;
        loadValues(savedInstanceState);
    }

    private void loadValues(Bundle savedInstanceState) {
        // A saved Bundle replaces the stored settings completely, even one with no keys, so
        // unsaved choices survive recreation.
        Bundle saved = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (saved != null) {
            for (String key : saved.keySet()) {
                m_values.put(key, saved.getString(key));
            }
            return;
        }
        AppSettings settings = UserPersistentStorage.getSettings();
        if (settings == null) {
            return;
        }
        // Strikes and standard deviation come from the global map. The other choices come from the
        // contract's params, which are skipped when there is no conid@exchange.
        Map<?, ?> global = settings.getSettingsMap();
        putIfSet(ChainSettingsRowData.STRIKES, global.get(ChainSettingsRowData.STRIKES));
        putIfSet(STANDARD_DEVIATION, global.get(STANDARD_DEVIATION));
        if (m_conIdEx != null) {
            Map<?, ?> params = settings.getParamsFor(m_conIdEx);
            putIfSet(ChainSettingsRowData.TIME_PERIOD, params.get(ChainSettingsRowData.TIME_PERIOD));
            putIfSet(ChainSettingsRowData.DISPLAY, params.get(ChainSettingsRowData.DISPLAY));
            putIfSet(ChainSettingsRowData.TRADING_CLASS, params.get(ChainSettingsRowData.TRADING_CLASS));
        }
    }

    private void putIfSet(String key, Object value) {
        // Null or empty stored text is treated as unset.
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            m_values.put(key, value.toString());
        }
    }

    /** Builds the sections in the root view and scrolls to the section the chain asked for. */
    public void init(Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(m_activity);
        LinearLayout list = new LinearLayout(m_activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        m_root.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for (String section : CHOICE_SECTIONS) {
            list.addView(title(section));
            RadioGroup group = new RadioGroup(m_activity);
            List<ChainSettingsRowData> rows = ChainSettingsRowData.rowsOf(section);
            for (ChainSettingsRowData row : rows) {
                RadioButton button = new RadioButton(m_activity);
                // RadioGroup.check works by view id, so each button needs its own id. The tag
                // carries the row id that goes into the map.
                button.setId(View.generateViewId());
                button.setText(row.label());
                button.setTag(row.id());
                group.addView(button);
            }
            // This also fires when showValues checks a button from code, not only on a user tap.
            group.setOnCheckedChangeListener((g, checkedId) -> {
                View checked = g.findViewById(checkedId);
                if (checked != null) {
                    m_values.put(section, (String) checked.getTag());
                    if (ChainSettingsRowData.STRIKES.equals(section)) {
                        // a strike count replaces a standard deviation range
                        m_values.remove(STANDARD_DEVIATION);
                        if (m_stdDevEdit != null) {
                            m_stdDevEdit.setText("");
                        }
                    }
                }
            });
            list.addView(group);
            m_sectionViews.put(section, group);
            if (ChainSettingsRowData.STRIKES.equals(section)) {
                // The standard deviation field sits directly under the strikes group.
                m_stdDevEdit = edit(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        ResourceStrings.getString(R.string.chain_settings_std_dev));
                list.addView(m_stdDevEdit);
            }
        }
        list.addView(title(ChainSettingsRowData.TRADING_CLASS));
        m_tradingClassEdit = edit(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, null);
        list.addView(m_tradingClassEdit);
        m_sectionViews.put(ChainSettingsRowData.TRADING_CLASS, m_tradingClassEdit);

        showValues();

        // The scroll is posted so that layout has run and getTop() is set. An unknown section
        // gives no scroll.
        View target = m_defaultSection != null ? m_sectionViews.get(m_defaultSection) : null;
        if (target != null) {
            scroll.post(() -> scroll.smoothScrollTo(0, target.getTop()));
        }
    }

    private TextView title(String section) {
        TextView title = new TextView(m_activity);
        title.setText(ChainSettingsRowData.sectionTitle(section));
        title.setPadding(0, 24, 0, 8);
        return title;
    }

    private EditText edit(int inputType, String hint) {
        EditText edit = new EditText(m_activity);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        if (hint != null) {
            edit.setHint(hint);
        }
        return edit;
    }

    /** Checks the stored choices and fills the text fields. */
    private void showValues() {
        // Checking the strikes button below fires the listener, which removes the range. Say
        // STRIKES=20 and STANDARD_DEVIATION=1.5 are stored: check() removes 1.5, and the put below
        // restores it before the field is filled.
        String stdDev = m_values.get(STANDARD_DEVIATION);
        for (String section : CHOICE_SECTIONS) {
            RadioGroup group = (RadioGroup) m_sectionViews.get(section);
            String value = m_values.get(section);
            if (group == null || value == null) {
                continue;
            }
            // A stored id that matches no row leaves the group unchecked.
            View button = group.findViewWithTag(value);
            if (button != null) {
                group.check(button.getId());
            }
        }
        if (stdDev != null) {
            m_values.put(STANDARD_DEVIATION, stdDev);
        }
        if (m_stdDevEdit != null) {
            m_stdDevEdit.setText(StringUtils.notNull(m_values.get(STANDARD_DEVIATION)));
        }
        if (m_tradingClassEdit != null) {
            m_tradingClassEdit.setText(StringUtils.notNull(m_values.get(ChainSettingsRowData.TRADING_CLASS)));
        }
    }

    /** Takes what was typed into the text fields. */
    private void readEdits() {
        if (m_stdDevEdit != null) {
            String stdDev = m_stdDevEdit.getText().toString().trim();
            // An empty field removes the key, so saveAndExit then deletes it from the settings
            // too.
            if (stdDev.isEmpty()) {
                m_values.remove(STANDARD_DEVIATION);
            } else {
                m_values.put(STANDARD_DEVIATION, stdDev);
            }
        }
        if (m_tradingClassEdit != null) {
            String tradingClass = m_tradingClassEdit.getText().toString().trim();
            if (tradingClass.isEmpty()) {
                m_values.remove(ChainSettingsRowData.TRADING_CLASS);
            } else {
                m_values.put(ChainSettingsRowData.TRADING_CLASS, tradingClass);
            }
        }
    }

    public void onPause() {
        readEdits();
    }

    public void onResume() {
        showValues();
    }

    public void saveState(Bundle outState) {
        // Reads the fields first so typed text not yet read is kept across recreation.
        readEdits();
        Bundle values = new Bundle();
        for (Map.Entry<String, String> e : m_values.entrySet()) {
            values.putString(e.getKey(), e.getValue());
        }
        outState.putBundle(STATE_KEY, values);
    }

    /** Stores the choices (strikes for every chain, the rest for this contract) and closes with RESULT_OK. */
    public void saveAndExit() {
        readEdits();
        AppSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            // Works on a copy and stores the whole map back. Only these two keys change, and other
            // global settings stay as they were.
            Map<String, String> global = new HashMap<>(settings.getSettingsMap());
            setOrRemove(global, ChainSettingsRowData.STRIKES);
            setOrRemove(global, STANDARD_DEVIATION);
            settings.storeAllParams(global);
            if (m_conIdEx != null) {
                // The contract's params are likewise copied, changed for three keys, and replaced
                // as a whole.
                Map<String, String> params = new HashMap<>(settings.getParamsFor(m_conIdEx));
                setOrRemove(params, ChainSettingsRowData.TIME_PERIOD);
                setOrRemove(params, ChainSettingsRowData.DISPLAY);
                setOrRemove(params, ChainSettingsRowData.TRADING_CLASS);
                settings.setParam(m_conIdEx, params);
            }
        }
        // RESULT_OK is set even when no settings were available to write.
        m_activity.setResult(Activity.RESULT_OK);
        m_activity.finish();
    }

    /**
     * A missing value removes the key, so a cleared choice also disappears from storage.
     */
    private void setOrRemove(Map<String, String> map, String key) {
        String value = m_values.get(key);
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
