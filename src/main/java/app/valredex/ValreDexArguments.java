/*
 * Static helpers that read and clear navigation extras in an arguments bundle. Every method treats
 * a null bundle as having no extras.
 */
package app.valredex;

import android.os.Bundle;

import cylerel.shared.valredex.ValreDexPageType;

import util.StringUtils;

public abstract class ValreDexArguments
{
    public static boolean hasConidExchange(Bundle arguments)
    {
        return arguments != null && StringUtils.isNotEmpty(arguments.getString("cylerel.activity.conidExchange"));
    }

    public static boolean hasLocalSearchText(Bundle arguments)
    {
        return (arguments != null) && StringUtils.isNotEmpty(arguments.getString("cylerel.selectcontract.local_search_text"));
    }

    public static ValreDexPageType getDestinationTab(Bundle arguments)
    {
        final String pageCodeName = (arguments != null) ? arguments.getString("cylerel.activity.valredex.destination.tab") : null;

        // A missing or empty tab name gives null without calling byCodeName.
        return StringUtils.isNotEmpty(pageCodeName) ? ValreDexPageType.byCodeName(pageCodeName) : null;
    }

    public static void clearArguments(Bundle arguments)
    {
        // Only the contract and search-text keys are removed. The destination tab entry stays in
        // the bundle.
        if (arguments != null) {
            arguments.remove("cylerel.activity.conidExchange");
            arguments.remove("cylerel.selectcontract.local_search_text");
        }
    }
}
