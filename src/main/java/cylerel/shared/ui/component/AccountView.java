/*
 * Fills one drop-down row per account through bind, which finds the platform's text1/text2 ids in
 * the row, or writes straight into the row if it is itself a TextView. Masking is decided per call
 * from the context, so a row re-bound after privacy mode changes picks up the new state.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import account.Account;

/**
 * Binds an account into a drop-down row (text1: the account's name, text2: its id when it
 * differs); ids are masked while the screen is in privacy mode.
 */
public class AccountView {
    public static final String MASK = "****";

    private final Context m_context;

    public AccountView(Context context) {
        m_context = context;
    }

    /**
     * Only a context that implements PrivacyAware can turn masking on; any other context never
     * masks.
     */
    private boolean privacy() {
        return m_context instanceof PrivacyAware && ((PrivacyAware) m_context).privacyMode();
    }

    public void bind(View row, Account account) {
        if (row == null || account == null) {
            return;
        }
        // Allocation groups are never masked; only real account ids are.
        boolean mask = privacy() && !account.isAllocation();
        String name = account.getDisplayName();
        String id = account.getId();
        // An empty or missing name falls back to the id. For example, with a null name and id
        // "U1", the title is "U1", so text2 is gone.
        String title = name != null && !name.isEmpty() ? name : id;
        TextView text1 = row.findViewById(android.R.id.text1);
        TextView text2 = row.findViewById(android.R.id.text2);
        if (text1 != null) {
            text1.setText(mask ? MASK : title);
        } else if (row instanceof TextView) {
            ((TextView) row).setText(mask ? MASK : title);
        }
        if (text2 != null) {
            // The id line is shown only when it adds something beyond the title; otherwise it is
            // cleared and set to GONE, so it takes no space.
            boolean showId = id != null && !id.equals(title);
            text2.setText(showId ? (mask ? MASK : id) : "");
            text2.setVisibility(showId ? View.VISIBLE : View.GONE);
        }
    }
}
