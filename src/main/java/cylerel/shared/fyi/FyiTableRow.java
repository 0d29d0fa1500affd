package cylerel.shared.fyi;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FyiType;
import model.BaseColumnModel;
import model.TableRow;

/**
 * A row of the FYI list: one notification, closed or opened (expanded to show its HTML page). A
 * disclaimer row asks the user to accept a disclaimer; its check box state is kept as pending.
 */
public class FyiTableRow extends BaseColumnModel implements TableRow {

    public enum FyiRowState { CLOSED, OPENED }

    /**
     * The notification's HTML page shown in the opened row; opened once it was shown.
     */
    public static final class HtmlPage {
        private boolean m_opened;

        public boolean isOpened() {
            return m_opened;
        }

        public void setOpened(boolean opened) {
            m_opened = opened;
        }
    }

    private final FYINotification m_fyi;
    private final HtmlPage m_htmlPage = new HtmlPage();
    private FyiRowState m_state = FyiRowState.CLOSED;
    private boolean m_disclaimerPending;

    public FyiTableRow(FYINotification fyi) {
        m_fyi = fyi;
    }

    public FYINotification getFyi() {
        return m_fyi;
    }

    public FYINotification getRecord() {
        return m_fyi;
    }

    /**
     * What the read mark is sent for.
     */
    public FYINotification getRequest() {
        return m_fyi;
    }

    public String getKey() {
        return m_fyi.getId();
    }

    public FyiRowState getState() {
        return m_state;
    }

    public HtmlPage getHtmlPage() {
        return m_htmlPage;
    }

    /**
     * Opens the row: it shows the notification's page.
     */
    public void expand() {
        m_state = FyiRowState.OPENED;
        m_htmlPage.setOpened(true);
        setLocked(true);
    }

    /**
     * The expand logic opens a row by locking it and closes it by unlocking it.
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        m_state = locked ? FyiRowState.OPENED : FyiRowState.CLOSED;
        if (locked) {
            m_htmlPage.setOpened(true);
        }
    }

    public boolean isDisclaimer() {
        return m_fyi.getType() == FyiType.DISCLAIMER;
    }

    public void setDisclaimerPending(boolean pending) {
        m_disclaimerPending = pending;
    }

    @Override
    public Object getData() {
        return m_fyi.getId();
    }

    @Override
    public String getLabel() {
        return m_fyi.getTitle();
    }

    @Override
    public String toString() {
        return "FyiTableRow[" + m_fyi.getId() + " " + m_state + "]";
    }
}
