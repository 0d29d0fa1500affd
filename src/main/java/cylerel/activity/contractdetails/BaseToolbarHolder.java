package cylerel.activity.contractdetails;

import android.content.Context;

/**
 * Base of the holders that draw a contract's data into a screen's toolbar (the option wizard's
 * title); keeps the context the toolbar was made in (null once the screen is gone).
 */
public abstract class BaseToolbarHolder {
    private final Context m_context;

    public BaseToolbarHolder(Context context) {
        m_context = context;
    }

    public Context context() {
        return m_context;
    }
}
