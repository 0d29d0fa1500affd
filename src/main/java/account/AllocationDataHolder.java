package account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cylerel.shared.account.ExpandableAllocationDisplayMode;

/**
 * The session's accounts and allocations, as the login reply (ACCOUNT_LIST) gave them, and the
 * one the user selected. Lookups by id, alias or kind.
 */
public class AllocationDataHolder {

    /** What cleanUp clears. */
    public enum CleanUpCommand { CLEAN_ON_DISCONNECT, CLEAN_ON_LOGOUT }

    private static final List<Account> accounts = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountTask> pendingTasks = new CopyOnWriteArrayList<>();
    /** Told of every new account list (AccountTask.subscribe). */
    private static final CopyOnWriteArrayList<AccountTask> subscribedTasks = new CopyOnWriteArrayList<>();
    private static volatile Account current;
    private static volatile ExpandableAllocationDisplayMode displayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER;

    /** Stores the accounts of a login reply's ACCOUNT_LIST (comma-separated entries). */
    public static void setAccounts(String accountList) {
        List<Account> parsed = new ArrayList<>();
        if (accountList != null) {
            for (String entry : accountList.split(",")) {
                if (!entry.trim().isEmpty()) {
                    parsed.add(Account.parse(entry));
                }
            }
        }
        accounts.clear();
        accounts.addAll(parsed);
        if (current == null || !accounts.contains(current)) {
            current = accounts.isEmpty() ? null : accounts.get(0);
        }
        if (!accounts.isEmpty()) {
            for (AccountTask t : pendingTasks) {
                pendingTasks.remove(t);
                t.accountsArrived();
            }
        }
        for (AccountTask t : subscribedTasks) {
            t.onUpdate();
        }
    }

    static void addSubscribedTask(AccountTask task) {
        subscribedTasks.addIfAbsent(task);
    }

    static void removeSubscribedTask(AccountTask task) {
        subscribedTasks.remove(task);
    }

    /** Allocations may be shown in that display mode (the session's mode); among: the allowed allocation ids, empty for all. */
    public boolean allowsDisplay(ExpandableAllocationDisplayMode mode, List<Account> among) {
        return mode != null && isDisplayMode(mode)
                && (among == null || among.isEmpty() || among.contains(current));
    }

    static void addPendingTask(AccountTask task) {
        pendingTasks.addIfAbsent(task);
    }

    static void removePendingTask(AccountTask task) {
        pendingTasks.remove(task);
    }

    public static List<Account> accounts() {
        return Collections.unmodifiableList(accounts);
    }

    public List<Account> getAccounts() {
        return accounts();
    }

    public static void setCurrentAccount(Account account) {
        current = account;
    }

    public static Account getCurrentAccount() {
        return current;
    }

    /** The advisor's master account, else the first account. */
    public static Account getMasterAccount() {
        for (Account a : accounts) {
            if (a.isMaster()) {
                return a;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public static Account findAccount(String key, AllocationDetailsHolder.SearchBy by) {
        if (key == null) {
            return null;
        }
        for (Account a : accounts) {
            String v = by == AllocationDetailsHolder.SearchBy.ALIAS ? a.getAlias() : a.getId();
            if (key.equals(v)) {
                return a;
            }
        }
        return null;
    }

    /** By id, then by alias. */
    /** What the account is (master, group, profile, model or individual, from its flags) and its currency; null when unknown. */
    public static AllocationDetailsHolder forAccount(String accountId) {
        Account a = findAccount(accountId);
        if (a == null) {
            return null;
        }
        String flags = a.getFlags();
        AllocationDetailsHolder.AllocationType type = a.isMaster() ? AllocationDetailsHolder.AllocationType.MASTER
                : flags.indexOf('G') >= 0 ? AllocationDetailsHolder.AllocationType.GROUP
                : flags.indexOf('P') >= 0 ? AllocationDetailsHolder.AllocationType.PROFILE
                : flags.indexOf('D') >= 0 ? AllocationDetailsHolder.AllocationType.MODEL
                : AllocationDetailsHolder.AllocationType.INDIVIDUAL;
        return new AllocationDetailsHolder(type, a.getCurrency());
    }

    /** How an allocation is named in questions: the account's display name and, for an allocation, its kind. */
    public static String description(String accountId) {
        Account a = findAccount(accountId);
        if (a == null) {
            return accountId;
        }
        String name = a.getDisplayName() != null ? a.getDisplayName() : a.id();
        AllocationDetailsHolder details = forAccount(accountId);
        AllocationDetailsHolder.AllocationType type = details != null ? details.getAllocationType() : null;
        return type == null || type == AllocationDetailsHolder.AllocationType.INDIVIDUAL ? name
                : name + " (" + type.name().toLowerCase(java.util.Locale.ROOT) + ")";
    }

    public static Account findAccount(String key) {
        Account a = findAccount(key, AllocationDetailsHolder.SearchBy.ID);
        return a != null ? a : findAccount(key, AllocationDetailsHolder.SearchBy.ALIAS);
    }

    public static Account find(String key) {
        return findAccount(key);
    }

    public static Account findByName(String key) {
        return findAccount(key);
    }

    public static Account getAccount(String key) {
        return findAccount(key);
    }

    /** An allocation (group, profile, model) by id or alias; null for a plain account. */
    public static Account findAllocationAccount(String key) {
        Account a = findAccount(key);
        return a != null && a.isAllocation() ? a : null;
    }

    /** The accounts whose kind bit is in the mask (AllocationDetailsHolder.AllocationType bits). */
    public static List<Account> getAllocations(long mask) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts) {
            if (a.getAllocationType().in(mask)) {
                out.add(a);
            }
        }
        return out;
    }

    /** Of the given accounts (all when null), those whose kind is in the mask. */
    public static List<Account> accountsInRange(long mask, List<Account> among) {
        List<Account> out = new ArrayList<>();
        for (Account a : among != null ? among : accounts) {
            if (a != null && a.getAllocationType().in(mask)) {
                out.add(a);
            }
        }
        return out;
    }

    /** Accounts from a comma-separated list of ids; unknown ids become pending accounts. */
    public List<Account> parsePendingAccounts(String list) {
        List<Account> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (String id : list.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Account a = findAccount(id.trim());
            if (a == null) {
                a = new Account(id.trim());
                a.setPending(true);
            }
            out.add(a);
        }
        return out;
    }

    public boolean isDisplayMode(ExpandableAllocationDisplayMode mode) {
        return displayMode == mode;
    }

    public void setDisplayMode(ExpandableAllocationDisplayMode mode) {
        displayMode = mode;
    }

    /** Advisors with allocations get the expanded chooser. */
    public boolean isChooserEnabled(ExpandableAllocationDisplayMode mode, List<Account> among) {
        return mode != null && getAllocations(AllocationDetailsHolder.AllocationType.GROUP.bit()
                | AllocationDetailsHolder.AllocationType.PROFILE.bit() | AllocationDetailsHolder.AllocationType.MODEL.bit()).size() > 0
                && (among == null || among.size() > 1);
    }

    private final AllocationDataRequestManager requestManager = new AllocationDataRequestManager();

    /** Where the sub-accounts and sub-models of an allocation are asked for. */
    public AllocationDataRequestManager getRequestManager() {
        return requestManager;
    }

    public boolean needsSubAccounts() {
        Account a = current;
        return a != null && a.isAllocation();
    }

    public boolean hasSubModels() {
        return !getAllocations(AllocationDetailsHolder.AllocationType.MODEL.bit()).isEmpty();
    }

    public void cleanUp(CleanUpCommand command) {
        if (command == CleanUpCommand.CLEAN_ON_LOGOUT) {
            accounts.clear();
        }
        current = null;
    }
}
