package cylerel.shared.account;

import account.AllocationDetailsHolder;

/** An account list row that may be an allocation (group, profile, model): its kind in getDetails. */
public interface AllocationItem extends AccountItem {
    AllocationDetailsHolder getDetails();
}
