/*
 * An order-entry field that picks an account through the AccountChooser it wraps. create
 * configures the chooser's view, attaches the chooser to the container and builds the field with a
 * no-op listener. setData resolves an account from order data or a selectable item and passes it
 * to selectAccount, which setValue also uses. selectAccount stores the value in the base field and
 * pushes it into the choicer view. Drop-down rows are bound by one shared AccountView, and
 * setEnabled keeps the base field and the chooser in step.
 */
package cylerel.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.ui.component.AccountChoicerView;
import cylerel.shared.ui.component.AccountChooser;
import cylerel.shared.ui.component.AccountView;

import java.util.ArrayList;
import java.util.List;

import orders.OrderView;

import resources.LayoutIds;
import resources.ViewIds;

import selection.Selectable;

/**
 * Order Entry field to choose account. It wraps {@link AccountChooser}.
 * Creation data can be set via {@link #setData(Object)} method.
 * Current value is set either with {@link #selectAccount(Account)} or {@link #setValue(Object)} methods.
 */
public class AccountChoicerField extends OrderChoicerBase {
    /**
     * The wrapped chooser; setEnabled enables it, or disables its choicer view, along with the
     * base field.
     */
    public final AccountChooser chooser;

    public AccountChoicerField(Activity activity, ArrayList<Object> items, View container,
                               int valueField, int editButtonId, OrderEntryPresenter.OrderEntryListener listener, AccountChooser chooser) {
        super(activity, items, container, valueField, editButtonId, listener);
        this.chooser = chooser;
    }

    public static AccountChoicerField create(Activity activity, ArrayList<Object> items, ViewGroup container) {
        AccountChooser chooser = AccountChooser.create(activity);
        AccountChoicerView view = chooser.getChoicerView();
        // The view is configured and its adapter updated before the chooser is attached to the
        // container.
        view.showAllocations(20L);
        view.changeAccount(false);
        view.respectPrivacyMode(false);
        view.updateAdapter();

        chooser.attachTo(container);

        // OE_ACCOUNT_TEXT serves as the value field and OE_ACCOUNT_CHOICER as the edit button;
        // value changes on a field built here go to the EMPTY listener.
        return new AccountChoicerField(
                activity, items, container, ViewIds.OE_ACCOUNT_TEXT,
                ViewIds.OE_ACCOUNT_CHOICER, OrderEntryPresenter.OrderEntryListener.EMPTY, chooser);
    }

    /**
     * Select account from the given data
     * @param o - order data or selectable item holding an account or its name
     */
    @Override
    public void setData(Object o) {
        // Order data gives its account through getAccount, and a Selectable gives its value; any
        // other input, including null, leaves account null, so nothing is selected.
        Object account = null;
        if (o instanceof OrderView) {
            account = ((OrderView) o).getAccount();
        } else if (o instanceof Selectable) {
            account = ((Selectable) o).getValue();
        }

        if (account instanceof Account) {
            selectAccount((Account) account);
        } else if (account != null) {
            // A non-Account value is treated as a name: it is matched first against the field's
            // own items, then looked up by NAME in the allocation data; if both miss,
            // selectAccount receives null.
            String acctKey = account.toString();
            Account a = parseValue(acctKey);
            if (a == null) {
                a = AllocationDataHolder.findAccount(acctKey, AllocationDetailsHolder.SearchBy.NAME);
            }
            selectAccount(a);
        }
    }

    /**
     * Adapter whose drop-down rows are bound by {@link AccountView}.
     */
    @Override
    public ChoiceAdapter createAdapter(Activity activity, List<Object> list) {
        // The closed spinner uses OE_ACCOUNT_SPINNER with its text view; drop-down rows use
        // OE_SPINNER_ITEM_ACCOUNT and are filled in getDropDownView.
        AccountDropDownAdapter dropDownAdapter = new AccountDropDownAdapter(
                activity, LayoutIds.OE_ACCOUNT_SPINNER, ViewIds.OE_ACCOUNT_SPINNER_TEXT, list, activity);

        dropDownAdapter.setDropDownViewResource(LayoutIds.OE_SPINNER_ITEM_ACCOUNT);

        return dropDownAdapter;
    }

    @Override
    public String valueToString(Object o) {
        // Expects an Account; the string form is the account name, the same key parseValue
        // searches for.
        return accountName((Account) o);
    }

    @Override
    public Account parseValue(String accoutKey) {
        // Scans the items, which are taken to all be Accounts, and returns the first exact,
        // case-sensitive name match; for items named "A1" and "U2", key "U2" returns the second,
        // and "u2" returns null.
        for (Account account : (List<Account>) getItems()) {
            if (account.getName().equals(accoutKey)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Provides a name for the account
     * @param a - account
     * @return name of account
     */
    public String accountName(Account a) {
        return a.getName();
    }

    /**
     * Enables the chooser via {@link AccountChooser#enable()},
     * otherwise disables its view via {@link AccountChooser#disable(AccountChoicerView)}
     */
    @Override
    public void setEnabled(boolean enable) {
        // The base field's state is updated first, then the chooser itself.
        super.setEnabled(enable);
        if (enable) {
            chooser.enable();
        } else {
            AccountChooser.disable(chooser.getChoicerView());
        }
    }

    public void selectAccount(Account account) {
        // The base field keeps the value, then the choicer view gets the selected account and
        // refreshes its adapter so the shown choice matches; getValueView must be an
        // AccountChoicerView.
        super.setValue(account);
        ((AccountChoicerView) getValueView()).selectedAccount(account);
        ((AccountChoicerView) getValueView()).updateAdapter();
    }

    @Override
    public void setValue(Object o) {
        // Casts to Account, so every value set this way takes the same path as selectAccount.
        selectAccount((Account) o);
    }

    class AccountDropDownAdapter extends ChoiceAdapter {
        /**
         * One binder is shared by every drop-down row, whatever its position.
         */
        private final AccountView rowBinder;

        AccountDropDownAdapter(Context context, int layout, int viewId, List<Object> submitted,
                               Activity activity) {
            super(context, layout, viewId, submitted);
            rowBinder = new AccountView(activity);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The superclass creates or reuses the row view, then the binder fills it from the
            // Account at that position.
            View view = super.getDropDownView(position, convertView, parent);
            rowBinder.bind(view, (Account) getItem(position));
            return view;
        }
    }
}
