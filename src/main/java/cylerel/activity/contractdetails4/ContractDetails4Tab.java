/*
 * Defines the contract that tab fragments of the contract-details screen implement, plus static
 * helpers that find them in a FragmentManager. collectTabs and addFragmentTree recurse together:
 * each tab fragment is added and then its child manager is searched. So nested tabs follow their
 * parent in the list, and children of non-tab fragments are never searched. filterTabs looks only
 * at the manager's direct fragments, applying the caller's predicate before the type check and
 * cast. The default methods supply no-op behaviour, a full-height bottom sheet and false results,
 * which implementers override as needed.
 */
package cylerel.activity.contractdetails4;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import control.FieldIdSnapshot;
import control.Record;

import cylerel.activity.base.ActivityFeatures;
import app.broker.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface ContractDetails4Tab extends ActivityFeatures {

    static boolean isTabFragment(Fragment fragment) {
        return fragment instanceof ContractDetails4Tab;
    }

    static List<Fragment> collectTabs(FragmentManager fm) {
        List<Fragment> r = new ArrayList<>();

        fm.getFragments()
            .stream()
            .filter(ContractDetails4Tab::isTabFragment)
            .forEach(f -> addFragmentTree(r, f));

        return r;
    }

    static void addFragmentTree(List<Fragment> result, Fragment fragment) {
        result.add(fragment);
        result.addAll(collectTabs(fragment.getChildFragmentManager()));
    }

    static List<ContractDetails4Tab> filterTabs(FragmentManager fm, Predicate<Fragment> filter) {
        return fm.getFragments()
                .stream()
                .filter(filter)
                .filter(ContractDetails4Tab::hasTabType)
                .map(ContractDetails4Tab::asTab)
                .collect(Collectors.toList());
    }

    static boolean hasTabType(Fragment fragment) {
        return fragment instanceof ContractDetails4Tab;
    }

    static ContractDetails4Tab asTab(Fragment fragment) {
        return (ContractDetails4Tab) fragment;
    }

    /**
     * Get the arguments Bundle of this fragment
     */
    Bundle getArguments();

    /**
     * Get context where this fragment is attached
     * @return context or null if there is no attached context
     */
    Context getContext();

    default void onTabRefresh() {}

    default boolean onBackPressed() {
        return false;
    }

    /**
     * Returns MATCH_PARENT, so a tab that does not override this asks for the full height.
     */
    default int bottomSheetHeight() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    default void updateFromRecordUi(Record record, FieldIdSnapshot changeSnapshot) {}

    default boolean notifyRefresh() {
        return false;
    }

    SubscriptionManager subscriptionManager();
}
