package cylerel.activity.navmenu;

import android.content.Intent;

import links.LinksDescriptor;
import ssoserver.AuthHeader;

/**
 * Where a navigation menu item leads: a runnable to run, an account (portal) action, a link, or a
 * screen (fragment class, SSO page or intent). NavMenuHandler.openTarget decides which one applies.
 */
public class NavigationTarget {
    private final Runnable m_navigationRunnable;
    private final String m_accountAction;
    private final LinksDescriptor m_linksDescriptor;
    private final Class m_targetClass;
    private final AuthHeader m_authHeader;
    private final Intent m_intent;

    public NavigationTarget(Runnable navigationRunnable, String accountAction, LinksDescriptor linksDescriptor,
                            Class targetClass, AuthHeader authHeader, Intent intent) {
        m_navigationRunnable = navigationRunnable;
        m_accountAction = accountAction;
        m_linksDescriptor = linksDescriptor;
        m_targetClass = targetClass;
        m_authHeader = authHeader;
        m_intent = intent;
    }

    public Runnable navigationRunnable() {
        return m_navigationRunnable;
    }

    public String accountAction() {
        return m_accountAction;
    }

    public LinksDescriptor linksDescriptor() {
        return m_linksDescriptor;
    }

    public Class targetClass() {
        return m_targetClass;
    }

    public AuthHeader authHeader() {
        return m_authHeader;
    }

    public Intent intent() {
        return m_intent;
    }
}
