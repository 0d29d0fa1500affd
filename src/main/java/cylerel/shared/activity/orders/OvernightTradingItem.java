/*
 * Provides an abstract switch field for overnight trading. The constructor sets the title from a
 * string resource and reveals a help icon whose click records a tracking event. isAllowed returns
 * false unless a subclass overrides it.
 */
package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import cylerel.shared.util.TrackingUtil;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public abstract class OvernightTradingItem extends SwitchOrderField {
    public OvernightTradingItem(OrderEntryView orderEntry, View container, OrderEntryPresenter.OrderEntryListener orderEntryListener) {
        // The container and view ids go to SwitchOrderField, which owns the switch itself.
        super(orderEntry, container, ViewIds.qb, ViewIds.A4, 0, orderEntryListener);

        TextView title = (TextView)container.findViewById(ViewIds.O0);
        title.setText(StringIds.ri);

        View help = container.findViewById(ViewIds.mc);
        help.setVisibility(View.VISIBLE);
        // The help click only tracks an event, labelled with the overnight title string.
        help.setOnClickListener(OvernightTradingItem::openOvernightHelp);
    }

    private static void openOvernightHelp(View view) {
        TrackingUtil.trackEvent("overnight_trading", ResourceStrings.getString(StringIds.ri), true);
    }

    @Override
    public boolean isAllowed() {
        // Returns false for every instance unless a subclass overrides it.
        return false;
    }
}
