package cylerel.shared.activity.login;

import login.LoginCredentials;

/**
 * The login operations the login screens start through the session: the demo login, the OAuth
 * (REST) login with an auth code, and the live/paper mode chooser state.
 */
public interface LoginController {

    /** Whether the login screen offers the live/paper mode chooser. */
    final class ModeChooserState {
        private volatile boolean m_enabled;

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }
    }

    void startDemoLogin(LoginCredentials credentials);

    void startRestAuth(String authCode);

    ModeChooserState getModeChooserState();
}
