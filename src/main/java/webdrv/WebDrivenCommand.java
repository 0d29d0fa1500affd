package webdrv;

import java.util.Locale;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * The server side of a web-driven screen. Built with a callback, it takes the one reply to a
 * web-driven request (see Control.requestWebDrivenCommand). Built with a key, a session and a type,
 * it is a standing command (Control.setCommand, unset when the screen unsubscribes) that takes the
 * server's messages of its type while the screen is open and hands their data to its callback.
 */
public class WebDrivenCommand implements Command {

    /** The kinds of web-driven screens; the code is the message type of their server messages. */
    public enum Type {
        VIDEO,
        TWS_WIDGETS,
        TRADING_VIEW_CHART,
        PRESETS,
        FUNDUMENTALS,
        COMBO,
        COLUMN,
        LIBRARY;

        public String type() {
            return name().toLowerCase(Locale.US);
        }
    }

    private final String m_key;
    private final String m_session;
    private final String m_type;
    private final boolean m_standing;
    private volatile WebDrivenCallback m_callback;

    /** One reply to the request with this code and external id goes to the callback. */
    public WebDrivenCommand(WebDrivenCallback callback, String code, String externalId) {
        m_callback = callback;
        m_key = code;
        m_session = externalId;
        m_type = null;
        m_standing = false;
    }

    /** A standing command for the server messages of the type. */
    public WebDrivenCommand(String key, String session, String type) {
        m_key = key;
        m_session = session;
        m_type = type;
        m_standing = true;
    }

    public String key() {
        return m_key;
    }

    public String type() {
        return m_type;
    }

    public WebDrivenCommand callback(WebDrivenCallback callback) {
        m_callback = callback;
        return this;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (m_standing && (m_type == null || !m_type.equals(message.getType()))) {
            return; // a standing command picks only the messages of its type
        }
        WebDrivenCallback callback = m_callback;
        if (callback != null) {
            callback.onWebDrivenData(AccountFields.JSON_DATA.getString(message));
        }
    }

    @Override
    public void onError(String error) {
        WebDrivenCallback callback = m_callback;
        if (callback != null) {
            callback.onWebDrivenError(error);
        }
    }

    @Override
    public boolean isFinished() {
        return !m_standing;
    }

    @Override
    public String toString() {
        return "WebDrivenCommand[key=" + m_key + ", session=" + m_session + ", type=" + m_type + "]";
    }
}
