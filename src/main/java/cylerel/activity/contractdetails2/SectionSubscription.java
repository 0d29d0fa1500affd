/*
 * Subscription for the market data section. Unlike its parent, attaching stores the section
 * without adding it to the registry. It reports ready only once a section exists and a known
 * security type has been set. Unsubscribing first adds the section to the registry, then removes
 * the registry from the record with recordSync false, so an update is sent if a listener was
 * removed.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;

import cylerel.shared.persistent.SectionDescriptor;

import app.contract.SecType;

import utils.LogUtils;

public class SectionSubscription extends ContractDetailsSubscription {

    public SectionSubscription(Activity activity) {
        super(activity, SectionDescriptor.MARKET_DATA.id());
    }

    @Override
    public void attachSection(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper wrapper = findSection(activity);
        if (wrapper == null) {
            activity.finish();
            LogUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
        }
        setSection(wrapper);
    }

    @Override
    public void bind(Activity activity) {
        attachSection((ContractDetailsActivity2)activity);
    }

    /**
     * Readiness depends on the type that MarketDataSection passes to this subscription through
     * setSecType.
     */
    @Override
    public boolean isReady() {
        BaseCdSectionWrapper section = getSection();
        return section != null && !SecType.isNullOrUnknown(getSecType());
    }

    @Override
    public void onUnsubscribe() {
        // Registers the section just before removal, since attachSection here never adds it.
        getSectionRegistry().add(getSection());
        super.unsubscribeSection(false);
    }
}
