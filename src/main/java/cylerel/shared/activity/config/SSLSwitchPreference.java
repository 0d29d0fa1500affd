package cylerel.shared.activity.config;

import android.content.Context;

import cylerel.shared.app.SslSupport;

/**
 * The switch for secure (SSL) connections. A change is stored like any switch and the SSL set-up
 * is done again (see SslSupport.requestSslSetup) so the next connection uses it.
 */
public class SSLSwitchPreference extends TwsSwitchPreference {
    public SSLSwitchPreference(Context context) {
        super(context);
    }

    /** The user flipped the switch. */
    @Override
    protected void onClick() {
        boolean before = isChecked();
        super.onClick();
        if (isChecked() != before) {
            SslSupport.requestSslSetup();
        }
    }
}
