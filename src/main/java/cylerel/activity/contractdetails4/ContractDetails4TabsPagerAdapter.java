/*
 * Supplies the ViewPager2 pages of the contract-details screen, one fragment per tab descriptor.
 * The constructor copies the host fragment's arguments and its subscription's tab list, so a later
 * refreshTabs does not change this adapter's count or order. createFragment builds each page from
 * its descriptor with its own copy of the arguments and the shared contract data. getPageTitle
 * asks the descriptor for a title, and getFakeTabIndex finds the fake descriptor by identity.
 */
package cylerel.activity.contractdetails4;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import control.Control;

import util.LogSink;

import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails4.config.ContractDetails4TabDescriptor;

import java.util.ArrayList;
import java.util.List;


import utils.TaggedLogger;

public class ContractDetails4TabsPagerAdapter extends FragmentStateAdapter implements OrderFieldBase {
    /**
     * Putting hashCode in the tag tells adapter instances apart in logs.
     */
    private final LogSink logger = new TaggedLogger("ContractDetails4TabsPagerAdapter@" + hashCode());

    private final Bundle arguments;
    private final ContractDetailsData tabParams;
    private final List<ContractDetails4TabDescriptor> tabDescriptors;

    public ContractDetails4TabsPagerAdapter(ContractDetailsFragment4 fragment, ContractDetailsData contractDetailsData) {
        super(fragment);

        arguments = new Bundle(fragment.getArguments());
        // Throws IllegalStateException if the fragment has no subscription yet, so the
        // subscription must exist before the adapter is built.
        tabDescriptors = new ArrayList<>(getSubscriptionOf(fragment).getTabs());
        tabParams = contractDetailsData;
        logger.debug(".new");
    }

    public final ContractDetails4Subscription getSubscriptionOf(ContractDetailsFragment4 fragment) {
        final ContractDetails4Subscription subscription = fragment.getSubscription();
        if (subscription == null) throw new IllegalStateException(".getSubscription fragment subscription was not found");
        return subscription;
    }

    /**
     * Turns a bad index into an IllegalStateException that names the index.
     */
    public ContractDetails4TabDescriptor getTabDescriptor(int position) {
        try {
            return tabDescriptors.get(position);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        logger.debug(".createFragment for position: " + position);

        // A bad position throws IndexOutOfBoundsException from the list; the null check only
        // catches null entries.
        ContractDetails4TabDescriptor tabDescriptor = tabDescriptors.get(position);
        if (tabDescriptor == null) throw new IllegalStateException("Can't find tab for index: " + position);

        // Each page gets a fresh Bundle copy, so one page putting values into its arguments does
        // not affect the others or the adapter's copy.
        Fragment fragment = tabDescriptor.createFragment(new Bundle(arguments), tabParams);

        logger.debug(".createFragment for position: " + position + ". Fragment created: " + fragment);

        return fragment;
    }

    @Override
    public int getItemCount() {
        final int count = tabDescriptors.size();
        // The count is logged only in debug mode; this method is also called on every loop step of
        // getFakeTabIndex.
        if (control.Control.isDebugMode()) logger.debug(".getItemCount. Count: " + count);
        return count;
    }

    public CharSequence getPageTitle(int position) {
        ContractDetails4TabDescriptor tabDescriptor = getTabDescriptor(position);
        String title = tabDescriptor.title(tabParams);
        logger.debug(".getPageTitle for position: " + position + ". Title: " + title);
        return title;
    }

    /**
     * @return index of the fake tab, or -1 if there is none
     */
    @Override
    public int getFakeTabIndex() {
        // Compares by identity with the fake descriptor and returns the first match; with five
        // tabs and the fake one at position 2, the result is 2.
        for (int i = 0; i < getItemCount(); i++)
            if (tabDescriptors.get(i) == ContractDetails4TabDescriptor.fake)
                return i;
        return -1;
    }
}
