/*
 * Builds four views in code (the IB Key button, the banking button, the register button and the
 * recovery badge) and forwards each click to an optional listener. Visibility comes from a bit
 * mask, and the banking text and icon come from stored resource ids. The setters store their
 * values and call applyState, which does nothing until the views exist; onCreateView applies the
 * stored state once they do, so the setters work before or after the view is built. onDestroyView
 * drops the view references so that later setters do not touch the old views.
 */
package cylerel.shared.activity.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cylerel.app.R;

import localization.ContractStrings;

/**
 * The IB Key entry point on the login screen: the IB Key button, the banking button (its text and
 * icon set by the controller), the register button and a badge when IB Key needs recovery. The
 * button flags say what shows: 1 nothing, 2 the IB Key button, 4 the banking button, 8 the badge.
 */
public class IbKeyEntryPointFragment extends Fragment {

    /**
     * Callbacks for the four clickable views; a click is ignored while no listener is set.
     */
    public interface Listener {
        void onPrimaryClicked();

        void onBankingClicked();

        void onRegisterBadgeClicked();

        void onRegisterClicked();
    }

    /**
     * Bit values that are combined with OR and passed to setButtonFlags.
     */
    public static final int FLAG_NONE = 1;
    public static final int FLAG_PRIMARY = 2;
    public static final int FLAG_BANKING = 4;
    public static final int FLAG_REGISTER_BADGE = 8;

    private Listener m_listener;
    /**
     * Starts as FLAG_NONE, so a view built before any setButtonFlags call hides all four views.
     */
    private int m_buttonFlags = FLAG_NONE;
    /**
     * Zero means no text was given, and the banking button then keeps whatever text it already
     * had.
     */
    private int m_bankingTextRes;
    private int m_bankingIconRes;
    private Button m_primary;
    private Button m_banking;
    private Button m_register;
    private TextView m_badge;

    public void setOnIbKeyEntryPointFragmentListener(Listener listener) {
        m_listener = listener;
    }

    public void setBankingButton(int textRes, int iconRes) {
        m_bankingTextRes = textRes;
        m_bankingIconRes = iconRes;
        applyState();
    }

    public void setButtonFlags(int flags) {
        m_buttonFlags = flags;
        applyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        m_primary = new Button(inflater.getContext());
        m_primary.setText(ContractStrings.getString("${keyApp}"));
        m_primary.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onPrimaryClicked();
        });
        m_banking = new Button(inflater.getContext());
        m_banking.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onBankingClicked();
        });
        m_register = new Button(inflater.getContext());
        m_register.setText(R.string.IBKEY_ENTRY_REGISTER);
        m_register.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onRegisterClicked();
        });
        m_badge = new TextView(inflater.getContext());
        m_badge.setText(R.string.IBKEY_ENTRY_RECOVERY_NEEDED);
        m_badge.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onRegisterBadgeClicked();
        });
        root.addView(m_primary);
        root.addView(m_banking);
        root.addView(m_register);
        root.addView(m_badge);
        applyState();
        return root;
    }

    @Override
    public void onDestroyView() {
        m_primary = null;
        m_banking = null;
        m_register = null;
        m_badge = null;
        super.onDestroyView();
    }

    /** The IB Key button shows with FLAG_PRIMARY, the register button otherwise (unless FLAG_NONE alone). */
    private void applyState() {
        if (m_primary == null) {
            return;
        }
        // E.g. FLAG_BANKING | FLAG_REGISTER_BADGE = 12 hides the IB Key button and shows the
        // banking button, the register button and the badge; FLAG_PRIMARY | FLAG_BANKING = 6 shows
        // only the IB Key and banking buttons.
        boolean primary = (m_buttonFlags & FLAG_PRIMARY) != 0;
        boolean banking = (m_buttonFlags & FLAG_BANKING) != 0;
        boolean badge = (m_buttonFlags & FLAG_REGISTER_BADGE) != 0;
        m_primary.setVisibility(primary ? View.VISIBLE : View.GONE);
        m_banking.setVisibility(banking ? View.VISIBLE : View.GONE);
        // The text and icon are applied only while the banking button is shown and a text was
        // given; the icon goes at the start edge.
        if (banking && m_bankingTextRes != 0) {
            m_banking.setText(m_bankingTextRes);
            m_banking.setCompoundDrawablesRelativeWithIntrinsicBounds(m_bankingIconRes, 0, 0, 0);
        }
        // The comparison with FLAG_NONE is exact, so FLAG_NONE | FLAG_REGISTER_BADGE = 9 still
        // shows the register button together with the badge.
        m_register.setVisibility(!primary && m_buttonFlags != FLAG_NONE ? View.VISIBLE : View.GONE);
        m_badge.setVisibility(badge ? View.VISIBLE : View.GONE);
    }
}
