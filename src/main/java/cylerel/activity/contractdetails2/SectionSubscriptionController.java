/*
 * Subscription for the default section id that permits subscribing only while a section is
 * attached and the security type is known. On refresh it adds the section to the section registry
 * and unsubscribes without cleaning. Attaching looks the section up in the activity; if none is
 * found, the activity is finished and an error is logged.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;

import app.contract.SecType;

import cylerel.shared.persistent.CdSection;

import utils.LogUtils;

public class SectionSubscriptionController extends ContractDetailsSubscription {

    public SectionSubscriptionController(Activity activity) {
        super(activity, CdSection.DEFAULT.getId());
    }

    @Override
    public boolean isSubscriptionAllowed() {
        return getSection() != null && !SecType.isNullOrUnknown(getSecType());
    }

    @Override
    public void onRefreshRequired(boolean fullRefreshGranted) {
        getSectionRegistry().add(getSection());

        super.unsubscribeSection(false);
    }

    /**
     * Attach the section found in the activity for this subscription.
     * Finishes the activity if no section is found.
     *
     * @param activity - related activity.
     */
    @Override
    public void attachSection(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper section = findSection(activity);

        if (section == null) {
            activity.finish();
            LogUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
        }

        setSection(section);
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // The activity is cast, so it must be a ContractDetailsActivity2.
        attachSection((ContractDetailsActivity2) activity);
    }

}
