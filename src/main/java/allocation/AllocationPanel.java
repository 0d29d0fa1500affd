package allocation;

import android.view.View;

import account.Account;
import control.Control;

/**
 * The allocation part of a screen with an account chooser (AccountChooserHelper): the account or
 * allocation picked in the chooser becomes the session's account; then onChanged (when given)
 * runs. destroy() lets go of the screen.
 */
public class AllocationPanel {
    private View m_contentView;
    private Runnable m_onChanged;

    public AllocationPanel(View contentView, Runnable onChanged) {
        m_contentView = contentView;
        m_onChanged = onChanged;
    }

    public void onAccountSelected(Account account) {
        if (m_contentView == null || account == null) {
            return;
        }
        Control control = Control.getInstance();
        if (!account.equals(control.getSelectedAccount())) {
            control.changeAccount(account, false);
            if (m_onChanged != null) {
                m_onChanged.run();
            }
        }
    }

    public void destroy() {
        m_contentView = null;
        m_onChanged = null;
    }
}
