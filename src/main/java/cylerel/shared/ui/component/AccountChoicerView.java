/*
 * Fills a spinner with the non-allocation accounts from AllocationDataHolder, followed by the
 * allocation groups of the set mask when it is non-zero, optionally filtered by allowed ids. Each
 * row's label comes from labelOf, which masks a non-allocation account while privacy mode is both
 * on and respected. A pre-draw listener, registered only while attached, notices a privacy-mode
 * change and refreshes the rows. With changeAccount on, picking another account switches the app's
 * selected account through Control and rebuilds the navigation menus. updateAdapter must fill the
 * list before selectedAccount or updateAdapterSelection can find an account in it.
 */
package cylerel.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AllocationDataHolder;
import control.Control;
import cylerel.activity.navmenu.NavigationMenuItems;
import cylerel.shared.account.ExpandableAllocationDisplayMode;

/**
 * Drop-down of the user's accounts, and of the allocation groups of the kinds shown
 * (showAllocations mask), optionally limited to allowed allocation ids. In privacy mode (when
 * respected) account ids are masked. With changeAccount the choice changes the app's account
 * (the listener does it).
 */
public class AccountChoicerView extends AppCompatSpinner {
    /**
     * Shown in place of an account's name or id in privacy mode.
     */
    public static final String MASK = "****";

    private final ArrayAdapter<Object> m_adapter;
    /**
     * Zero lists no allocation groups.
     */
    private long m_allocationMask;
    /**
     * Empty means every allocation group of the mask is allowed.
     */
    private final List<String> m_allowedAllocIds = new ArrayList<>();
    private boolean m_changeAccount;
    private boolean m_respectPrivacy = true;
    private boolean m_privacyMode;
    private boolean m_dropTouchEvents;
    /**
     * Null keeps the layout's own text colour for the shown row.
     */
    private Integer m_textColor;
    private Account m_selected;
    private ExpandableAllocationDisplayMode m_displayMode;
    /**
     * Kept in a field so that the same instance can be removed on detach.
     */
    private final ViewTreeObserver.OnPreDrawListener m_preDrawListener;

    public AccountChoicerView(Context context) {
        this(context, null);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts from the current state, so the first draw is not seen as a change.
        m_privacyMode = PrivacyModeTextView.privacy(context);
        // the screen's privacy mode switched while shown (its drawer's icon): the items show it before the next frame
        m_preDrawListener = () -> {
            boolean privacy = PrivacyModeTextView.privacy(getContext());
            if (privacy == m_privacyMode) {
                // Unchanged: true lets this frame draw.
                return true;
            }
            setPrivacyMode(privacy);
            // Returning false cancels this frame; setPrivacyMode has already told the adapter to
            // relabel the rows for the next one.
            return false;
        };
        m_adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, new ArrayList<>()) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View v = super.getView(position, convertView, parent);
                if (v instanceof android.widget.TextView) {
                    ((android.widget.TextView) v).setText(labelOf(getItem(position)));
                    // Only the closed spinner's row takes the custom colour; drop-down rows keep
                    // their own colour.
                    if (m_textColor != null) {
                        ((android.widget.TextView) v).setTextColor(m_textColor);
                    }
                }
                return v;
            }

            @Override
            public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View v = super.getDropDownView(position, convertView, parent);
                if (v instanceof android.widget.TextView) {
                    ((android.widget.TextView) v).setText(labelOf(getItem(position)));
                }
                return v;
            }
        };
        m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(m_adapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                Object item = getItemAtPosition(position);
                // Nothing happens for an allocation group or the account the app already has, so
                // selecting the current account again changes nothing.
                if (m_changeAccount && item instanceof Account && !item.equals(Control.getInstance().getSelectedAccount())) {
                    Control.getInstance().changeAccount((Account) item, false);
                    // the menus show the selected account: their items are rebuilt
                    NavigationMenuItems.Provider.refresh(getContext() instanceof Activity ? (Activity) getContext() : null, true);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    String labelOf(Object item) {
        if (item instanceof Account) {
            Account a = (Account) item;
            // Allocation groups are never masked.
            if (m_respectPrivacy && m_privacyMode && !a.isAllocation()) {
                return MASK;
            }
            String name = a.getDisplayName();
            // An account without a display name shows its id.
            return name != null && !name.isEmpty() ? name : a.getId();
        }
        // A non-Account item shows its string form, and a null item shows "null".
        return String.valueOf(item);
    }

    /**
     * Allocation kinds (AllocationDetailsHolder.AllocationType bits) listed after the accounts.
     */
    public void showAllocations(long mask) {
        m_allocationMask = mask;
    }

    /**
     * Ids are stored as strings so they compare with Account.getId(); a null list clears the
     * filter.
     */
    public void allowedAllocIds(List ids) {
        m_allowedAllocIds.clear();
        if (ids != null) {
            for (Object id : ids) {
                m_allowedAllocIds.add(String.valueOf(id));
            }
        }
    }

    public void allocationDisplayMode(ExpandableAllocationDisplayMode mode) {
        m_displayMode = mode;
    }

    public ExpandableAllocationDisplayMode allocationDisplayMode() {
        return m_displayMode;
    }

    public void changeAccount(boolean changeAccount) {
        m_changeAccount = changeAccount;
    }

    public boolean changesAccount() {
        return m_changeAccount;
    }

    public void respectPrivacyMode(boolean respect) {
        m_respectPrivacy = respect;
        // Relabels the shown rows under the new setting.
        m_adapter.notifyDataSetChanged();
    }

    public void setPrivacyMode(boolean privacyMode) {
        m_privacyMode = privacyMode;
        m_adapter.notifyDataSetChanged();
    }

    /**
     * The colour of the shown account's text.
     */
    public void setTextColor(int color) {
        m_textColor = color;
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Taps are ignored (the row around the chooser handles them).
     */
    public void dropTouchEvents(boolean drop) {
        m_dropTouchEvents = drop;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; onDetachedFromWindow removes it from the same observer.
        getViewTreeObserver().addOnPreDrawListener(m_preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(m_preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While dropping, touches are reported as unhandled, so they go on to the parent.
        return !m_dropTouchEvents && super.onTouchEvent(event);
    }

    public void selectedAccount(Account account) {
        m_selected = account;
        // A later updateAdapter does not reapply this selection; call updateAdapterSelection after
        // it.
        updateAdapterSelection();
    }

    /**
     * Reloads the accounts and the allowed allocation groups.
     */
    public void updateAdapter() {
        List<Object> items = new ArrayList<>();
        // Accounts come first, in the holder's order, and allocation groups follow.
        for (Account a : AllocationDataHolder.accounts()) {
            if (!a.isAllocation()) {
                items.add(a);
            }
        }
        if (m_allocationMask != 0) {
            for (Account a : AllocationDataHolder.getAllocations(m_allocationMask)) {
                // Given an allowed list of [A1], only the group whose id is A1 is kept; with an
                // empty list, every group of the mask is listed.
                if (m_allowedAllocIds.isEmpty() || m_allowedAllocIds.contains(a.getId())) {
                    items.add(a);
                }
            }
        }
        m_adapter.clear();
        m_adapter.addAll(items);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Shows the selected account when it is in the list.
     */
    public void updateAdapterSelection() {
        if (m_selected == null) {
            return;
        }
        // Items are matched with equals; an account not in the list leaves the spinner's selection
        // as it is.
        for (int i = 0; i < m_adapter.getCount(); i++) {
            if (m_selected.equals(m_adapter.getItem(i))) {
                // false selects the row without animating.
                setSelection(i, false);
                return;
            }
        }
    }
}
