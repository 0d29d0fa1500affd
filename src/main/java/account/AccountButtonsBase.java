package account;

import androidx.fragment.app.FragmentManager;

import control.ControlFlags;

/**
 * The deposit / withdraw buttons of an account panel. setup() (and refreshButtons(), run again on
 * a tap) shows them bound to their screens while the session may move funds, else hides them.
 * Subclasses place the buttons.
 */
public abstract class AccountButtonsBase {
    public final FragmentManager m_manager;

    public AccountButtonsBase(FragmentManager manager) {
        m_manager = manager;
    }

    public void setup() {
        refreshButtons();
    }

    /** Binds the buttons to deposit / withdraw, or hides them in a read-only session. */
    public void refreshButtons() {
        if (ControlFlags.isReadOnlySession()) {
            hideButtons();
        } else {
            bindDepositWithdrawButtons();
        }
    }

    public abstract void hideButtons();

    protected abstract void bindDepositWithdrawButtons();
}
