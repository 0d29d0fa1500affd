package cylerel.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import account.Account;
import account.AccountListener;

import control.Control;

/**
 * The account chooser of a screen: an AccountChoicerView (from a layout holding one, or made in
 * code), attached to a container, refreshed while the screen is resumed; meanwhile it shows the
 * account the app selects (the navigation menu's account sheet).
 */
public class AccountChooser {
    private final View m_view;
    private final AccountChoicerView m_choicer;
    private boolean m_resumed;
    private final AccountListener m_accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            m_choicer.post(() -> m_choicer.selectedAccount(account));
        }
    };

    private AccountChooser(View view, AccountChoicerView choicer) {
        m_view = view;
        m_choicer = choicer;
    }

    public static AccountChooser create(Context context) {
        AccountChoicerView choicer = new AccountChoicerView(context);
        choicer.changeAccount(true);
        return new AccountChooser(choicer, choicer);
    }

    /**
     * From a layout that holds an AccountChoicerView. allocations: list allocation groups too;
     * changeAccount: choosing changes the app's account; color: text colour (null keeps it);
     * respectPrivacy: mask ids in privacy mode.
     */
    public static AccountChooser create(Context context, int layoutRes, boolean allocations, boolean changeAccount,
                                        Integer color, boolean respectPrivacy) {
        AccountChooser chooser = create(context, layoutRes, allocations, changeAccount, color);
        chooser.m_choicer.respectPrivacyMode(respectPrivacy);
        return chooser;
    }

    public static AccountChooser create(Context context, int layoutRes, boolean allocations, boolean changeAccount,
                                        Integer color) {
        View view = layoutRes != 0 ? LayoutInflater.from(context).inflate(layoutRes, null, false) : null;
        AccountChoicerView choicer = findChoicer(view);
        if (choicer == null) {
            choicer = new AccountChoicerView(context);
            view = choicer;
        }
        choicer.changeAccount(changeAccount);
        if (!allocations) {
            choicer.showAllocations(0);
        }
        if (color != null) {
            choicer.setTextColor(color);
        }
        return new AccountChooser(view, choicer);
    }

    private static AccountChoicerView findChoicer(View view) {
        if (view instanceof AccountChoicerView) {
            return (AccountChoicerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AccountChoicerView found = findChoicer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void disable(AccountChoicerView view) {
        if (view != null) {
            view.setEnabled(false);
        }
    }

    public View getView() {
        return m_view;
    }

    public AccountChoicerView choicerView() {
        return m_choicer;
    }

    public AccountChoicerView getChoicerView() {
        return m_choicer;
    }

    /**
     * Puts the chooser into the container (taking it out of a previous one).
     */
    public void attachTo(ViewGroup container) {
        if (container == null) {
            return;
        }
        if (m_view.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_view.getParent()).removeView(m_view);
        }
        container.addView(m_view);
    }

    public void enable() {
        m_choicer.setEnabled(true);
    }

    /**
     * Compact: smaller text for toolbars and tab headers.
     */
    public void setCompactMode(boolean compact) {
        m_choicer.setScaleX(compact ? 0.9f : 1f);
        m_choicer.setScaleY(compact ? 0.9f : 1f);
        m_choicer.setPadding(0, 0, 0, 0);
    }

    public void update() {
        m_choicer.updateAdapter();
        m_choicer.updateAdapterSelection();
    }

    public boolean isResumed() {
        return m_resumed;
    }

    public void resume() {
        m_resumed = true;
        Control.getInstance().registerAccountListener(m_accountListener);
        m_choicer.selectedAccount(Control.getInstance().getSelectedAccount());
        update();
    }

    public void pause() {
        m_resumed = false;
        Control.getInstance().unregisterAccountListener(m_accountListener);
    }

    public void onResume() {
        resume();
    }

    public void onPause() {
        pause();
    }
}
