package account;

/**
 * Work that needs the session's accounts: start() runs it at once when the accounts are known,
 * else when they arrive (AllocationDataHolder.setAccounts). Override run() or onAccountsReady().
 */
public class AccountTask implements Runnable {

    private final String name;
    private volatile boolean waiting;

    public AccountTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        if (!AllocationDataHolder.accounts().isEmpty()) {
            waiting = false;
            onAccountsReady();
        } else {
            waiting = true;
            AllocationDataHolder.addPendingTask(this);
            if (!AllocationDataHolder.accounts().isEmpty()) {
                AllocationDataHolder.removePendingTask(this);
                accountsArrived();
            }
        }
    }

    /** Called by AllocationDataHolder when the accounts arrive. */
    void accountsArrived() {
        boolean ready;
        synchronized (this) {
            ready = waiting;
            waiting = false;
        }
        if (ready) {
            onAccountsReady();
        }
    }

    public void onAccountsReady() {
        run();
    }

    @Override
    public void run() {
    }

    /** From now on onUpdate runs on every new account list, until unsubscribe. */
    public void subscribe() {
        AllocationDataHolder.addSubscribedTask(this);
    }

    public void unsubscribe() {
        AllocationDataHolder.removeSubscribedTask(this);
    }

    /** The account list changed (while subscribed). */
    public void onUpdate() {
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void stop() {
        waiting = false;
        AllocationDataHolder.removePendingTask(this);
    }

    public void cancel() {
        stop();
    }

    @Override
    public String toString() {
        return "AccountTask[" + name + "]";
    }
}
