package app.login;

import app.broker.PlatformExtension;

/** The extra platform services of this build: none beyond the common ones. */
public class TwsPlatformExtension implements PlatformExtension {
}
