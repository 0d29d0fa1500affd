/*
 * Builds the default intro list: seven shares descriptors in a fixed order. Only FRAC_SHARES is
 * marked fractional, so its setEnabled calls can only disable it.
 */
package app.intro;

import java.util.Arrays;

/**
 * List of default intro descriptors for the application.
 */
public class DefaultIntroList extends IntroDescriptorList {

    public DefaultIntroList() {
        super(Arrays.asList(new SharesIntroDescriptor("CASH_QTY"),
                new SharesIntroDescriptor("CASH_QTY_BLINK"),
                new SharesIntroDescriptor("FRAC_SHARES", true),
                new SharesIntroDescriptor("TRADE_WORLDWIDE"),
                new SharesIntroDescriptor("EVENT_TRADER"),
                new SharesIntroDescriptor("RECURRING_INVESTMENTS"),
                new SharesIntroDescriptor("NEWS_AND_RESEARCH")
        ));
    }
}
