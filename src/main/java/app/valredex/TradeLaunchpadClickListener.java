/*
 * Callback that receives the page type clicked on the trade launchpad and returns a boolean.
 */
package app.valredex;

import cylerel.shared.valredex.ValreDexPageType;

public interface TradeLaunchpadClickListener
{
    boolean processTradeLaunchpadClick(ValreDexPageType pageType);
}
