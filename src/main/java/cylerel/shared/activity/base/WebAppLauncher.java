package cylerel.shared.activity.base;

import cylerel.shared.persistent.SharedPersistentStorage;

/**
 * Opens pages the app stores itself (help, contact us) in the web app screen of a subscription:
 * the page is saved to the web app storage, then an ActivityActionTask state opens it as soon as
 * the subscription has an activity.
 */
public class WebAppLauncher {

    /** The stored help page opened for the "auto help" link. */
    public static final String AUTO_HELP_FILE = "auto_help.html";

    public final StatefulSubscriptionActivity subscription;
    public String m_lastFile;
    public String m_lastTitle;

    public WebAppLauncher(StatefulSubscriptionActivity subscription) {
        this.subscription = subscription;
    }

    public static StatefulSubscriptionActivity getSubscription(WebAppLauncher launcher) {
        return launcher.subscription;
    }

    /** Opens the stored page titled title; null opens the help page. */
    public void open(String title) {
        openFile(AUTO_HELP_FILE, title);
    }

    /** Saves html as fileName in the web app storage and opens it. */
    public void open(String html, String fileName, String title) {
        if (html != null) {
            SharedPersistentStorage.getInstance().saveWebAppText(fileName, title, html);
        }
        openFile(fileName, title);
    }

    public void openFile(String fileName, String title) {
        m_lastFile = fileName;
        m_lastTitle = title;
        new ActivityActionTask(this, subscription, true, fileName, title).startAction();
    }

    /** Opens the last page again (its content may have changed). */
    public void refresh() {
        if (m_lastFile != null) {
            openFile(m_lastFile, m_lastTitle);
        }
    }
}
