/*
 * Manages the account parameter of an order entry screen: it chooses the account the order will
 * use, keeps the chooser container visible only when the order rules allow it, and feeds the
 * spinner and dialogs. When allocations are enabled, a background task started at construction and
 * a handler-driven retry loop wait for the selected account to appear among the loaded
 * allocations. After that, the account is either applied as is or replaced by a default resolved
 * from the rules. The selection paths in this class end in setSelectedAccount, which notifies the
 * listener only on a real change. Two inner dialogs let the user pick an account, or, in the newer
 * variant, set or clear a default account through TradeAccountManager.
 */
package cylerel.shared.activity.orders;

import account.Account;
import account.AccountTask;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.StringUtils;

import control.Control;
import control.ControlFlags;

import cylerel.shared.account.AccountDialog;
import cylerel.shared.account.AccountItem;
import cylerel.shared.account.AccountListBase;
import cylerel.shared.account.AccountOperationMode;
import cylerel.shared.account.AccountSelectionListener;
import cylerel.shared.account.AllocationItem;
import cylerel.shared.account.ExpandableAllocationDisplayMode;
import cylerel.shared.app.TradeAccountManager;
import cylerel.shared.ui.component.AccountView;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import strings.ResourceStrings;

import orders.OrderRulesResponse;
import orders.OrderView;

import resources.ColorIds2;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import utils.BackPressResult;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

public class OrderParamItemAccount extends AccountSelectorBase {

    public final OrderEntryDataHolder dataHolder;
    public final View accountView;
    /**
     * Each run checks the load again and then counts itself. Runs with a count of 0 to 4 wait for
     * the load. The run at count 5 passes false, so refreshSelection applies what it has and stops
     * rescheduling. That gives at most six delayed runs, about 4.8 s at 800 ms each.
     */
    public final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            refreshSelection(retryCount < 5);
            retryCount += 1;
        }
    };

    /**
     * Passed as the listener for sub-account and sub-model requests. When run, it re-applies the
     * selection without forcing a new default, and it is unregistered in release.
     */
    public final Runnable subAllocationsListener = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
        @Override
        public String toString() {
            return "OrderParamItemAccount.subAllocationsListener";
        }
    };

    /**
     * Null unless allocations were enabled at construction, in which case the task is started
     * right away.
     */
    public final AccountTask initTask;
    public Handler handler;
    public final boolean closePosition;
    public int retryCount = 0;
    public final boolean isCloseSide;
    public final String orderOrigin;
    /**
     * While true, isSelectionDisabled reports true, so refresh paths keep the current account
     * instead of resolving a default; resetAndRefresh sets it.
     */
    public boolean forceChooser = false;
    /**
     * Background lookup for a name that did not resolve yet; a new lookup stops the previous one.
     */
    public AccountTask accountTask;


    public OrderParamItemAccount(OrderEntryDataHolder dataHolder, OrderEntryFragment orderEntryFragment,
                                 OrderEntryPresenter.OrderEntryListener orderEntryListener) {
        super(orderEntryFragment, new ArrayList<>(), orderEntryFragment.findViewById(ViewIds.account_selector),
                ViewIds.account_selector_label, ViewIds.account_selector_value, ViewIds.account_selector_hint,
                orderEntryListener);

        this.dataHolder = dataHolder;

        accountView = orderEntryFragment.findViewById(ViewIds.account_chooser_container);
        // Visibility starts from the current rules, so with no rules loaded yet the chooser stays
        // hidden.
        accountView.setVisibility(isChooserVisible() ? View.VISIBLE : View.GONE);
        View pinView = BaseUIUtil.findChildView(accountView, ViewIds.account_chooser_pin);
        if (pinView != null) {
            pinView.setVisibility(View.GONE);
        }
        if (getControl().pinRequired().isAllocationEnabled()) {
            initTask = new AccountTask("OrderParamItemAccount") {
                @Override
                public void run() {
                    // Skips the whole refresh when the order context returns no activity, so a
                    // late task does not touch the screen.
                    if (OrderParamItemAccount.this.dataHolder.getOrderContext().getActivityIfSafe() != null) {
                        // Gives the wait for allocations a fresh retry budget.
                        retryCount = 0;
                        refreshSelection(true);
                        accountView.setVisibility(isChooserVisible() ? View.VISIBLE : View.GONE);
                        OrderParamItemAccount.this.dataHolder.refreshAccountDisplay();
                    }
                }
            };
            initTask.start();
        } else {
            initTask = null;
        }

        handler = new Handler();
        // These flags and the origin feed default-account resolution in applyDefaultAccount.
        closePosition = orderEntryFragment.isClosePosition();
        isCloseSide = orderEntryFragment.isCloseSide();
        orderOrigin = orderEntryFragment.orderOrigin();
    }


    /**
     * Checks whether the current selection is among the loaded allocations, then either applies it
     * or schedules retryRunnable. Without a selection, or with allocations disabled, it returns
     * before anything is queued.
     */
    public final void refreshSelection(boolean waitForLoad) {
        Account selectedAccount = getSelectedAccount();
        if (selectedAccount == null
                || !getControl().pinRequired().isAllocationEnabled())
            return;

        OrderRulesResponse rules = getRulesResponse();
        List accounts = rules != null ? rules.getAccounts() : Collections.emptyList();
        // Drops any pending retry so that at most one is queued at a time.
        handler.removeCallbacks(retryRunnable);
        List loadedAccounts = OrderSubscription.getAllocations209(rules);
        boolean found = false;
        // Accounts with an id are matched by id and replaced by the loaded instance; if several
        // share that id, the last one wins. Accounts without an id rely on the list's equality
        // check.
        if (selectedAccount.getId() != null) {
            // check by id
            for (Object loadedAccount : loadedAccounts) {
                Account account1 = (Account) loadedAccount;
                if (account1.getId().equals(selectedAccount.getId())) {
                    found = true;
                    selectedAccount = account1;
                }
            }
        } else {
            found = loadedAccounts.contains(selectedAccount);
        }

        // Found, or not waiting: when isSelectionDisabled is false a default is re-resolved with
        // force, otherwise the matched account is kept.
        if (found || !waitForLoad) {
            if (!isSelectionDisabled())
                applyDefaultAccount(true);
            else
                setSelectedAccount(selectedAccount);
        } else {
            // Allocations are not loaded yet, so the check runs again in 800 ms.
            handler.postDelayed(retryRunnable, 800);
        }
    }

    /**
     * An OrderView is unwrapped to its account, and an Account is applied directly. Any other
     * non-null value is used as an account name. If the name does not resolve yet and allocations
     * are enabled, the lookup is repeated in a background task; a running task is stopped and
     * replaced by one for the new name.
     */
    @Override
    public void onObjectChanged(Object object) {
        if (object instanceof OrderView) {
            object = ((OrderView) object).getAccount();
        }
        if (object instanceof Account) {
            setSelectedAccount((Account) object);
        } else if (object != null) {
            if (selectAccount(object.toString()) == null && getControl().pinRequired().isAllocationEnabled()) {
                if (accountTask != null) {
                    accountTask.stop();
                }
                final Object value = object;
                accountTask = new AccountTask("OrderParamItemAccount#update") {
                    @Override
                    public void run() {
                        selectAccount(value.toString());
                    }
                };
                accountTask.start();
            }
        }
        // The manual-order-time warning is checked against the current selection, even while a
        // background lookup is still pending.
        this.dataHolder.getOrderContext().showManualOrderTimeWarningDialog(getSelectedAccount());
    }

    @Override
    public Account getEmptyAccount(String accountName) {
        return Account.EMPTY;
    }

    @Override
    public Account createAccount(String accountName) {
        // In single-account or allocation mode, names are looked up among allocation accounts;
        // otherwise among plain accounts. A null result counts as not found in selectAccount and
        // onObjectChanged.
        ControlFlags pinNeeded = getControl().pinRequired();
        if (pinNeeded.isSingleAccount() || pinNeeded.isAllocationEnabled())
            return AllocationDataHolder.findAllocationAccount(accountName);
        else
            return AllocationDataHolder.findAccount(accountName);
    }

    public String accountLabel(Account account) {
        // A null account shows as an empty label.
        return account != null ? account.getName() : "";
    }

    @Override
    public Account getSelectedAccount() {
        return (Account) getValue();
    }

    /**
     * Restarts the retry cycle from zero. With showChooser true, the refresh keeps the current
     * account instead of resolving a default.
     */
    public void resetAndRefresh(boolean showChooser) {
        forceChooser = showChooser;
        retryCount = 0;
        refreshSelection(true);
    }

    /**
     * Every account is allowed here, so isSelectable accepts every spinner item; overriding this
     * narrows what can be picked.
     */
    public boolean isAccountAllowed(Account account) {
        return true;
    }


    /**
     * True when the chooser is forced, when the allocations chooser is not enabled for the rules'
     * accounts (an empty list if no rules are loaded), or when auto-select is on. When true,
     * callers keep the current account instead of resolving a default.
     */
    public final boolean isSelectionDisabled() {
        OrderRulesResponse rules = getRulesResponse();
        List accounts = rules != null ? rules.getAccounts() : Collections.emptyList();
        return forceChooser
                || !getControl().allocations()
                .isChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accounts)
                || isAutoSelect();
    }

    /**
     * Starts the init task again; does nothing when allocations were off at construction.
     */
    public void startInitialLoad() {
        if (null != initTask)
            initTask.start();
    }

    /**
     * Order state is refreshed before the base class handles the change. Afterwards the EMPTY
     * placeholder is removed from the adapter and the list is redrawn.
     */
    public void onAccountChanged(Account oldSelection, Account newSelection) {
        dataHolder.refreshOrderState();
        super.onSelectionChanged(oldSelection, newSelection);

        getAdapter().remove(Account.EMPTY);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * When the name resolves, the account becomes both the value and the selection-model choice. A
     * null return means not found, and the selection stays unchanged.
     */
    public final Account selectAccount(String accountName) {
        Account account = createAccount(accountName);
        if (account != null) {
            setSelectedAccount(account);
            getSelectionModel().setSelected(account);
        }
        return account;
    }

    @Override
    public String getLabel(Object value) {
        return accountLabel((Account) value);
    }

    /**
     * Re-applies the current account, or the control-level one, without forcing a new default.
     */
    public void refresh() {
        applyDefaultAccount(false);
    }

    /**
     * Starts from the current selection, or from the control's selected account if there is none.
     * When isSelectionDisabled is false, the adapter is filled from the rules' allocations, and a
     * default is resolved from the rules if there is no candidate or force is set. Otherwise the
     * loading state is shown and the candidate is kept. The result always becomes the value, and
     * it goes into the selection model when not null.
     */
    public void applyDefaultAccount(boolean force) {
        Account defaultAccount = getSelectedAccount();
        Control control = getControl();
        if (defaultAccount == null)
            defaultAccount = control.getSelectedAccount();
        OrderRulesResponse rules = getRulesResponse();
        if (!isSelectionDisabled()) {
            setLoading(false);
            List accounts = OrderSubscription.getAllocations209(rules);
            Account defaultAccountNext;
            if (defaultAccount == null || force) {
                defaultAccountNext = OrderUtils.resolveDefaultAccount(defaultAccount, rules, closePosition, isCloseSide, orderOrigin);
            } else {
                defaultAccountNext = defaultAccount;
            }
            // A changed default is only logged; the resolved account still replaces the old one.
            if (!StringUtils.areEqual(defaultAccount, defaultAccountNext)) {
                LogUtils.logWarning(String.format("OrderParamItemAccount.postInit: ignoring default account %s " +
                        "since is out of range %s, selecting %s", defaultAccount, accounts, defaultAccountNext));
            }
            defaultAccount = defaultAccountNext;

            updateAdapterItems(accounts);

        } else {
            // No resolution happens in this branch, so the chooser shows its loading state.
            setLoading(true);
        }
        setSelectedAccount(defaultAccount);
        if (defaultAccount != null)
            getSelectionModel().setSelected(defaultAccount);
    }

    /**
     * The listener hears only about real changes, compared with StringUtils.areEqual. Chooser
     * visibility and the account display are refreshed on every call.
     */
    public void setSelectedAccount(Account account) {
        Account prevSelected = getSelectedAccount();
        super.setValue(account);
        if (!StringUtils.areEqual(prevSelected, account))
            getListener().notifySelected(account);
        BaseUIUtil.setVisible(accountView, isChooserVisible());
        dataHolder.refreshAccountDisplay();
    }

    /**
     * False until order rules are loaded; after that it follows whether the allocations chooser is
     * enabled for the rules' accounts.
     */
    public final boolean isChooserVisible() {
        OrderRulesResponse rules = getRulesResponse();
        if (rules == null)
            return false;
        List accounts = rules.getAccounts();
        return getControl().allocations()
                .isChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accounts);
    }

    @Override
    public void setLocked(boolean lock) {
        super.setLocked(lock);
        // Keeps the selector view enabled exactly when the item is unlocked.
        getSelectorView().setEnabled(!lock);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        getBinder().bind(getSelectorView());
    }

    @Override
    public SpinnerBase createChooserHandler(Config config) {
        return new OrderAccountSpinner(this, config);
    }

    @Override
    public SpinnerBase.SpinnerAdapter createSpinnerAdapter(Activity activity, List items, SpinnerBase view) {
        // Without pending orders the base adapter is used; with them, each row is drawn by
        // AccountSpinnerAdapter.
        if (!getControl().hasPendingOrders())
            return super.createSpinnerAdapter(activity, items, view);

        return new AccountSpinnerAdapter(activity, LayoutIds.account_spinner_item, ViewIds.spinner_item_text,
                getSpinnerItems(), view);
    }

    /**
     * Decorates each spinner row with account details. A single AccountView is shared by all rows,
     * so it only holds state for the row being bound.
     */
    public static class AccountSpinnerAdapter extends SpinnerBase.SpinnerAdapter {

        public final AccountView accountView;

        public AccountSpinnerAdapter(Context context, int resource, int textViewResourceId, List objects, SpinnerBase view) {
            super(context, resource, textViewResourceId, objects, view);
            accountView = new AccountView(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Object value = getItem(position);
            Account account = (Account) value;
            accountView.bind(view, account);
            // Rows without an account stay enabled; otherwise the account's own selectable flag
            // decides.
            setItemEnabled(position, view, account == null || account.isSelectable());
            return view;
        }
    }

    @Override
    public boolean isSelectable(Object o) {
        if (isAccountAllowed((Account) o))
            return true;
        return false;
    }

    @Override
    public boolean hasHiddenAccountChooser() {
        // Can only narrow the base answer: the chooser counts as hidden only if the base says so
        // and the allocations chooser is not enabled for the rules' accounts.
        final boolean originalHasHidden = super.hasHiddenAccountChooser();
        if (!originalHasHidden)
            return originalHasHidden;

        OrderRulesResponse rules = getRulesResponse();
        List accounts = rules != null ? rules.getAccounts() : Collections.emptyList();
        return !getControl().allocations()
                .isChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accounts);
    }

    /**
     * Unregisters the sub-allocation listener, drops any queued retry and stops both background
     * tasks.
     */
    @Override
    public void release() {
        super.release();
        handler.removeCallbacks(retryRunnable);
        getControl().allocations().getRequestManager().removeListener(subAllocationsListener);
        if (initTask != null) {
            initTask.stop();
        }
        if (accountTask != null) {
            accountTask.stop();
        }
    }

    @Override
    public void onSelectionChanged(Object oldValue, Object newValue) {
        onAccountChanged((Account) oldValue, (Account) newValue);
    }

    @Override
    public void onOrderRulesLoaded(OrderRulesResponse rules) {
        super.onOrderRulesLoaded(rules);

        // With no rules, an empty account list is used for the chooser check.
        List accounts = (null != rules) ? rules.getAccounts() : Collections.emptyList();

        Control control = getControl();
        AllocationDataHolder adm = control.allocations();
        boolean shouldFilterAccounts =
                adm.isChooserEnabled(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accounts);
        // If the allocations chooser is enabled for the new accounts, the selection is refreshed
        // against them. Otherwise, with allocations on and a real (non-special) account selected,
        // sub-accounts and sub-models are requested as needed, with subAllocationsListener as the
        // callback.
        if (shouldFilterAccounts) {
            refresh();
        } else if (control.pinRequired().isAllocationEnabled()){
            Account selection = getSelectedAccount();
            boolean isAccountSelected = null != selection && !Account.isSpecial(selection);

            if (isAccountSelected && adm.needsSubAccounts())
                adm.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, selection, subAllocationsListener);
            if (isAccountSelected && !adm.hasSubModels())
                adm.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_MODELS, selection, subAllocationsListener);
        }
    }

    @Override
    public void updateAdapterItems(List items) {
        setItems(items);
        ArrayAdapter adapter = getAdapter();
        adapter.clear();
        // Turns off per-call notification so addAll does not redraw once per item.
        // notifyDataSetChanged then redraws once and, in ArrayAdapter, turns notification back on.
        adapter.setNotifyOnChange(false);
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setValue(Object object) {
        // Routes base-class value writes through setSelectedAccount, so listener notification and
        // view refresh still happen.
        setSelectedAccount((Account) object);
    }


    private static Control getControl() {
        return Control.getInstance();
    }

    /**
     * Account dialog with a second mode for choosing a default account. In SELECT_ACCOUNT mode it
     * behaves like the base dialog. Tapping the select container switches to SET_DEFAULT_ACCOUNT,
     * where rows toggle a candidate and the confirm or clear button sends it to
     * TradeAccountManager. currentAccount holds the last default shown, so a confirmation that
     * changes nothing sends no request.
     */
    public class DefaultAccountAllocationDialog extends AccountSelectionDialog {
        public Account currentAccount;
        public final ViewGroup selectContainer;
        public final ViewGroup setDefaultContainer;
        public final TextView defaultAccountText;
        public AccountOperationMode operationMode = AccountOperationMode.SELECT_ACCOUNT;

        /**
         * Handles the manager's answer: success shows the returned account, or none; failure
         * blanks the default text and logs the error code.
         */
        public final ResultCallback defaultAccountProcessor = new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                handleResult((BackPressResult) object);
            }

            public void handleResult(BackPressResult result) {
                showAccount((Account) result.orElse(null));
            }

            @Override
            public void onFailure(String errorCode) {
                if (defaultAccountText != null)
                    defaultAccountText.setText("");
                LogUtils.logError("DefaultAccountAllocationDialog.m_defaultAccountProcessor.fail: " + errorCode);
            }
        };

        /**
         * Does nothing when already in the requested mode; otherwise it swaps the visible
         * containers and the adapter's item list.
         */
        private void setMode(AccountOperationMode mode) {
            if (operationMode != mode) {
                operationMode = mode;
                updateContainers();
                final AccountListAdapter adapter = (AccountListAdapter) getAdapter();
                if (adapter != null) {
                    adapter.setListMode(mode);
                } else {
                    LogUtils.logError("DefaultAccountAllocationDialog.switchMode can't switch mode of adapter to: " + mode + " Adapter was not found");
                }
            }
        }

        private void updateContainers() {
            BaseUIUtil.setVisible(selectContainer, operationMode == AccountOperationMode.SELECT_ACCOUNT);
            BaseUIUtil.setVisible(setDefaultContainer, operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public AccountOperationMode getMode() {
            return operationMode;
        }

        @Override
        public AccountListAdapter createAdapter(List accounts, Account selectedAccount, AccountSelectionListener listener, Runnable callback, boolean showModels) {
            // The valid accounts are the listener's account names, and the warning flag starts
            // from the listener's isSelectionEnabled result.
            return new AccountListAdapter(accounts, selectedAccount, callback, listener.getAccounts(), showModels, listener.isSelectionEnabled());
        }

        public final void onSetDefaultModeClicked(View v) {
            setMode(AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public final void onSelectAccountClicked(View view) {
            confirmSelection(true);
        }

        public final void onClearDefaultClicked(View view) {
            confirmSelection(false);
        }

        public final void notifyAccountSelected(Account acc, TradeAccountManager manager) {
            manager.requestSetAccount(BackPressResult.fromAccount(acc), BackPressResult.fromCallback(defaultAccountProcessor));
        }

        /**
         * Always returns to select mode. Confirming keeps the adapter's candidate; clearing sets
         * it to null. A request goes out only when the result differs from currentAccount, and the
         * text shows the updating message meanwhile. For example, current A with candidate B
         * confirmed sends B, and clear with current A sends null.
         */
        public final void confirmSelection(boolean confirmed) {
            setMode(AccountOperationMode.SELECT_ACCOUNT);
            AccountListAdapter adapter = (AccountListAdapter) getAdapter();
            if (adapter != null) {
                final Account selected = adapter.getSelectedAccount();
                Account confirmedAccount = confirmed ? selected : null;
                if (!StringUtils.areEqual(confirmedAccount, selected))
                    adapter.setSelectedAccount(confirmedAccount);
                if (!StringUtils.areEqual(confirmedAccount, currentAccount)) {
                    showNoAccount();
                    TradeAccountManager.getInstance().consume((Consumer<TradeAccountManager>) (manager) -> {
                        notifyAccountSelected(confirmedAccount, manager);
                    });
                }
            }
        }

        /**
         * currentAccount is recorded even without an adapter. With an adapter, the account is
         * marked in it, and the text falls back to the no-default label for null.
         */
        public final void showAccount(Account acc) {
            this.currentAccount = acc;
            AccountListAdapter adapter = (AccountListAdapter) getAdapter();
            if (adapter != null) {
                adapter.setSelectedAccount(acc);
                if (defaultAccountText != null)
                    defaultAccountText.setText(acc != null ? acc.getDisplayName() :
                            ResourceStrings.getString(StringIds.no_default_account));
            }
        }

        public final void showNoAccount() {
            if (defaultAccountText != null)
                defaultAccountText.setText(StringIds.updating_default_account);
        }

        /**
         * Backing out of set-default mode confirms the current candidate instead of closing the
         * dialog.
         */
        @Override
        public void cancel() {
            if (operationMode == AccountOperationMode.SELECT_ACCOUNT) {
                super.cancel();
            } else {
                confirmSelection(true);
            }
        }

        /**
         * Each view lookup tolerates a missing content view or id by leaving the field null. The
         * initial default shown comes from the listener's selected account.
         */
        public DefaultAccountAllocationDialog(Context context, Bundle options, AccountSelectionListener listener) {
            super(context, options, listener);
            final View contentView = getContentView();
            selectContainer = contentView != null ? (ViewGroup) contentView.findViewById(ViewIds.select_account_container) : null;
            if (selectContainer != null) {
                selectContainer.setOnClickListener(this::onSetDefaultModeClicked);
            }
            setDefaultContainer = contentView != null ? (ViewGroup) contentView.findViewById(ViewIds.set_default_account_container) : null;
            defaultAccountText = contentView != null ? (TextView) contentView.findViewById(ViewIds.default_account_text) : null;
            showAccount(listener.getSelectedAccount());

            final View okBtn = contentView != null ? contentView.findViewById(ViewIds.confirm_default_button) : null;
            if (okBtn != null) {
                okBtn.setOnClickListener(this::onSelectAccountClicked);
            }

            final View noBtn = contentView != null ? contentView.findViewById(ViewIds.clear_default_button) : null;
            if (noBtn != null) {
                noBtn.setOnClickListener(this::onClearDefaultClicked);
            }

            updateContainers();
        }

        /**
         * Keeps the full account list plus a read-only list per mode: select mode shows every
         * account, while set-default mode shows only non-model allocations. selectedAccount is the
         * check mark in select mode and the default candidate in set-default mode.
         */
        public class AccountListAdapter extends AccountListBase {
            public final List allAccounts;
            public final Map modeLists;
            public Account selectedAccount;
            public boolean warnPending;

            public AccountListAdapter(List accounts, Account selectedAccount, Runnable callback, List validAccounts, boolean showModels, boolean warnModel) {
                super(accounts, selectedAccount, callback, validAccounts, showModels);
                // Copied so the per-mode lists do not follow later changes to the caller's list.
                allAccounts = new ArrayList<>(accounts);
                Map lists = new HashMap(AccountOperationMode.values().length);
                lists.put(AccountOperationMode.SELECT_ACCOUNT, allAccounts);
                lists.put(AccountOperationMode.SET_DEFAULT_ACCOUNT,
                        allAccounts.stream()
                                .filter((acc) -> isNotModel((AllocationItem) acc))
                                .collect(Collectors.toList()));
                modeLists = Collections.unmodifiableMap(lists);
                // While true, the first default pick asks for confirmation; once confirmed, it
                // stays off for this adapter.
                this.warnPending = warnModel;
            }

            public static boolean isNotModel(AllocationItem acc) {
                return acc.getDetails().getAllocationType() != AllocationDetailsHolder.AllocationType.MODEL;
            }

            public boolean isWarnOnModel() {
                return warnPending;
            }


            public void setListMode(AccountOperationMode mode) {
                this.submitItems(getAccountsForMode(mode));
            }

            public void refreshAll() {
                // Rebinds every row, because a selection change moves icons on two rows.
                IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
            }

            @Override
            public AccountListItemHolder createItemHolder(View itemView) {
                return new AccountListViewHolder(itemView);
            }

            /**
             * A mode without an entry falls back to the full list.
             */
            public final List getAccountsForMode(AccountOperationMode mode) {
                List accounts = (List) modeLists.get(mode);
                if (accounts == null)
                    accounts = allAccounts;
                return accounts;
            }

            public Account getSelectedAccount() {
                return selectedAccount;
            }

            public void setSelectedAccount(Account acc) {
                // Setting an equal account skips the rebind.
                if (!StringUtils.areEqual(acc, this.selectedAccount)) {
                    this.selectedAccount = acc;
                    refreshAll();
                }
            }

            public class AccountListViewHolder extends AccountListItemHolder {
                public final ImageView selectedIcon;
                public final ImageView defaultIcon;

                public AccountListViewHolder(View itemView) {
                    super(itemView);
                    this.selectedIcon = (ImageView) itemView.findViewById(ViewIds.selected_icon);
                    this.defaultIcon = (ImageView) itemView.findViewById(ViewIds.default_icon);
                }

                @Override
                public void onItemClicked(View view, AccountItem item) {
                    // In select mode the base click handling runs. In set-default mode the tap
                    // toggles the default candidate, going through a warning dialog first while
                    // warnPending is set.
                    if (getMode() == AccountOperationMode.SELECT_ACCOUNT) {
                        super.onItemClicked(view, item);
                    } else {
                        if (isWarnOnModel()) {
                            AlertDialog dlg = new AlertDialog.Builder(view.getContext())
                                    .setTitle(StringIds.set_default_warning_title)
                                    .setMessage(StringIds.set_default_warning_message)
                                    .setPositiveButton(StringIds.set_default_warning_confirm,
                                            (d, i) -> onConfirmAccount(item, d, i))
                                    .setNegativeButton(StringIds.cancel, (d, i) -> ignoreClick(d, i))
                                    .create();
                            dlg.show();
                        } else {
                            applySelection(item);
                        }
                    }
                }

                public final void onConfirmAccount(AccountItem item, DialogInterface dialog, int which) {
                    applySelection(item);
                    AccountListAdapter.this.warnPending = false;
                }

                public static void ignoreClick(DialogInterface dialog, int which) {
                }

                @Override
                public void bind(AccountItem account, boolean warn) {
                    // Warnings appear only in select mode. selectedIcon uses INVISIBLE so rows
                    // keep their layout, while defaultIcon is gone in select mode and shows a
                    // checked or unchecked image in set-default mode.
                    boolean selectionMode = getMode() == AccountOperationMode.SELECT_ACCOUNT;
                    super.bind(account, selectionMode && warn);

                    final Account accValue = account.getAccount();
                    if (selectedIcon != null) {
                        selectedIcon.setVisibility(selectionMode && StringUtils.areEqual(accValue, AccountListAdapter.this.getSelectedAccount()) ?
                                View.VISIBLE : View.INVISIBLE);

                    }
                    if (defaultIcon != null) {
                        defaultIcon.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                        defaultIcon.setImageResource(!selectionMode
                                && StringUtils.areEqual(AccountListAdapter.this.selectedAccount, accValue)
                                ? ColorIds2.default_account_checked
                                : ColorIds2.default_account_unchecked);
                    }
                }

                /**
                 * Toggles the candidate: tapping it again clears it, tapping another account
                 * replaces it. For example, A then A gives null, and A then B gives B.
                 */
                public final void applySelection(AccountItem item) {
                    final Account acc = item.getAccount();
                    if (AccountListAdapter.this.selectedAccount == null) {
                        AccountListAdapter.this.selectedAccount = acc;
                    }
                    else { // toggle selection
                        AccountListAdapter.this.selectedAccount =
                                StringUtils.areEqual(acc, AccountListAdapter.this.selectedAccount) ? null : acc;
                    }
                    refreshAll();
                }
            }
        }
    }

    /**
     * Plain account dialog: picking an account only dismisses it, and the shown selection is read
     * live from the enclosing item.
     */
    public class AccountSelectionDialog extends AccountDialog {
        public AccountSelectionDialog(Context context, Bundle options, AccountSelectionListener accountListener) {
            super(context, options, accountListener);
        }

        @Override
        public void onAccountSelected(Account account) {
            dismiss();
        }

        @Override
        public Account getSelectedAccount() {
            return OrderParamItemAccount.this.getSelectedAccount();
        }
    }
}
