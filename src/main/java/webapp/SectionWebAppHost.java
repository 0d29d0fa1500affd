package webapp;

import cylerel.activity.webdrv.WebAppHost;

/**
 * The host of a web app shown as a contract details section (RestWebAppSectionSubscription's
 * consumer): a WebAppHost that lives inside the section's view rather than a whole screen.
 */
public interface SectionWebAppHost extends WebAppHost {
}
