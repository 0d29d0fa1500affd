package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import orders.OrderRulesResponse;

/**
 * A list field whose drop-down (spinner) hands back its values as text: fromSpinnerValue turns that
 * text into the text of one of the field's items, which typed text is then parsed as.
 *
 * As the ticket's account field (OrderParamItemAccount) it holds accounts: the accounts the order
 * rules allow (onOrderRulesLoaded), the one chosen (getSelectedAccount), a name resolved to an
 * account with createAccount (getEmptyAccount when none). Its drop-down is made by
 * createChooserHandler (a dialog for accounts) and fills its rows with createSpinnerAdapter; a pick
 * there comes back through onSelectionChanged.
 */
public abstract class AccountSelectorBase extends OrderListBase {

    /** How the field's chooser (drop-down) is set up: the field's list state. */
    public static class Config extends SpinnerBase.SpinnerConfig {
        public Config(ListState state) {
            super(state);
        }
    }

    /** Marks which item of the list is the chosen one (the row the drop-down highlights). */
    public class SelectionModel {
        public void setSelected(Object item) {
            setSelectedItem(item);
        }
    }

    /** Hooks a view up to the field's chooser: a tap on it opens the chooser. */
    public class Binder {
        public void bind(View view) {
            getPresenter().attachClickListener(view);
        }
    }

    private final SelectionModel m_selectionModel = new SelectionModel();
    private final Binder m_binder = new Binder();
    private final int m_infoId;
    private boolean m_loading;

    public AccountSelectorBase(OrderScreen host, List<?> items, View rootView, int labelId, int valueId, int infoId,
                               OrderEntryPresenter.OrderEntryListener listener) {
        super(host, items, rootView, labelId, valueId, infoId, listener);
        m_infoId = infoId;
        bindViews();
    }

    /** The item text for a value the spinner gives (the text itself unless a subclass maps it). */
    public String fromSpinnerValue(String string) {
        return string;
    }

    @Override
    public Object parseValue(String value) {
        return super.parseValue(fromSpinnerValue(value));
    }

    // ---- the chooser

    @Override
    public SpinnerBase createPresenter(ListState state) {
        return createChooserHandler(new Config(state));
    }

    /** The field's chooser; a plain list by default. */
    public SpinnerBase createChooserHandler(Config config) {
        return new ListPresenter(config);
    }

    @Override
    public SpinnerBase.SpinnerAdapter createAdapter(Activity activity, List items, SpinnerBase presenter) {
        return createSpinnerAdapter(activity, items, presenter);
    }

    public SpinnerBase.SpinnerAdapter createSpinnerAdapter(Activity activity, List items, SpinnerBase view) {
        return super.createAdapter(activity, items, view);
    }

    /** The items the chooser lists (the field's own list: it follows setItems). */
    public List getSpinnerItems() {
        return getItems();
    }

    /** The list changed: the items are replaced and the chooser redraws. */
    public void updateAdapterItems(List items) {
        setItems(items);
    }

    public SelectionModel getSelectionModel() {
        return m_selectionModel;
    }

    public Binder getBinder() {
        return m_binder;
    }

    /** The field's row (the view a tap on opens the chooser). */
    public View getSelectorView() {
        return getRootView();
    }

    /** Hooks the row up to the chooser (called once the field is built). */
    public void bindViews() {
    }

    // ---- accounts

    public Account getSelectedAccount() {
        Object value = getValue();
        return value instanceof Account ? (Account) value : null;
    }

    /** The account for a name; null when the name is no account (yet). */
    public abstract Account createAccount(String accountName);

    /** What stands for an account that is not (yet) known. */
    public Account getEmptyAccount(String accountName) {
        return null;
    }

    @Override
    public Object createItem(String text) {
        return createAccount(text);
    }

    @Override
    public Object defaultItem(String value) {
        return value != null ? getEmptyAccount(value) : super.defaultItem(null);
    }

    /** An order (or an account, or an account's name) loaded into the ticket. */
    public void onObjectChanged(Object object) {
        loadFromOrder(object);
    }

    @Override
    public void applyOrder(Object order) {
        onObjectChanged(order);
    }

    /** The chosen account changed (old to new): the listener hears of a real change. */
    public void onSelectionChanged(Object oldValue, Object newValue) {
        onValueChanged(oldValue, newValue);
    }

    @Override
    public void onItemPicked(Object item) {
        if (isSelectable(item)) {
            setUserAction(true);
            Object old = getValue();
            setSelectedItem(item);
            setValue(item);
            getPresenter().refreshView();
            onSelectionChanged(old, item);
        }
    }

    /**
     * New order rules: the accounts they allow become the list (each name made an account with
     * createAccount; names that are no account left out).
     */
    public void onOrderRulesLoaded(OrderRulesResponse rules) {
        onRulesUpdated(rules);
        List<Account> accounts = new ArrayList<>();
        for (Object name : OrderUtils.getAccountNames(rules)) {
            Account account = name != null ? createAccount(name.toString()) : null;
            if (account != null && !accounts.contains(account)) {
                accounts.add(account);
            }
        }
        setItems(accounts);
    }

    /** Whether the row hides its chooser: there is nothing to choose among (one account or none). */
    public boolean hasHiddenAccountChooser() {
        return getItems().size() < 2;
    }

    /** The row says it is still loading (its hint view shows) and takes no choice meanwhile. */
    public void setLoading(boolean loading) {
        m_loading = loading;
        View root = getRootView();
        View hint = root != null ? root.findViewById(m_infoId) : null;
        if (hint != null) {
            hint.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        updateEnabledState();
    }

    /** The chooser picks by itself (no choice for the user): off by default. */
    public boolean isAutoSelect() {
        return false;
    }

    @Override
    public boolean isInactive() {
        return super.isInactive() || m_loading;
    }

    /** Locks the field against changes (and unlocks it). */
    public void setLocked(boolean lock) {
        setReadOnly(lock);
        updateEnabledState();
    }

    /** The field goes away: its chooser's dialog closes. */
    public void release() {
        getPresenter().dismissDialog();
    }
}
