package cylerel.activity.contractdetails2;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import cylerel.shared.persistent.SectionInfo;

/** The contract-details screen as its web-app sections see it: the host, its heading and its section subscriptions. */
public interface SectionNavigator extends ContractDetailsHost {
    /** The screen's heading (the contract), the title of the screens a section opens. */
    CharSequence headerTitle();

    /** The web-app section subscriptions of the screen, by section. */
    interface WebAppSections {
        /** The section's subscription, null when the screen has none for it. */
        RestWebAppSectionSubscription sectionSubscription(SectionInfo section);
    }
}
