package cylerel.activity.base;

import android.view.View;

import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.util.BaseUIUtil;

/**
 * The screen logic every BaseActivity shares: keeping its options menu, page configuration icon
 * and theme state current, and carrying on with a startup link once the screen may.
 */
public class BaseLogic {

    public final BaseActivity activity;
    public boolean m_impactState;

    public BaseLogic(BaseActivity activity) {
        this.activity = activity;
    }

    /** Rebuilds the options menu and the toolbar (login state or account changed). */
    public void refreshMenu() {
        activity.invalidateOptionsMenu();
        updatePageConfigMenu();
    }

    /** Shows the page configuration icon only when the screen has configuration items. */
    public void updatePageConfigMenu() {
        View icon = activity.findViewById(R.id.vertical_ellipsis_icon_id);
        if (icon == null) {
            return;
        }
        PageConfigProvider provider = activity.pageConfigProvider();
        boolean show = provider != null && provider.configItemsPresent();
        BaseUIUtil.setVisible(icon, show);
        icon.setOnClickListener(show ? activity::onPageConfigMenuClick : null);
    }

    /** The session's product (impact or not) may have changed: refresh what depends on it. */
    public void updateImpactState() {
        boolean impact = activity.isImpactState();
        if (impact != m_impactState) {
            m_impactState = impact;
            refreshMenu();
        }
    }

    /** Carries on with the startup link (if any) now that the screen can handle it. */
    public void continueStartup(BaseActivity host) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null && host.isHandleStartupMode()) {
            host.processNotLoggedInStartupMode(mode);
        }
    }
}
