/*
 * Shares intro descriptor that can be marked fractional; a fractional one stays disabled whatever
 * setEnabled is given.
 */
package app.intro;

import cylerel.shared.intro.IntroDescriptor;

public class SharesIntroDescriptor extends IntroDescriptor {
    public final boolean fractional;

    public SharesIntroDescriptor(String id) {
        this(id, false);
    }

    public SharesIntroDescriptor(String id, boolean fractional) {
        super(id);
        this.fractional = fractional;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // For example, setEnabled(true) on FRAC_SHARES passes false.
        super.setEnabled(isEnabled && !fractional);
    }

}
