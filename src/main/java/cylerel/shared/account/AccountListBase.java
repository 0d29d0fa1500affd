package cylerel.shared.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import account.Account;

/**
 * The rows of an account dialog (AccountDialog): one per account, its name and id. The accounts the
 * order may go to (validAccounts: their names or ids; all when null) can be picked; the others are
 * shown dimmed (bind's warn) and take no tap. A tap on an account makes it the picked one
 * (getPickedAccount) and runs the callback (the dialog then hands it on).
 */
public abstract class AccountListBase extends RecyclerView.Adapter<AccountListBase.AccountListItemHolder> {
    private final List m_items = new ArrayList();
    private final Runnable m_callback;
    private final List m_validAccounts;
    private final boolean m_showModels;
    private Account m_picked;

    public AccountListBase(List accounts, Account selectedAccount, Runnable callback, List validAccounts, boolean showModels) {
        m_callback = callback;
        m_validAccounts = validAccounts;
        m_showModels = showModels;
        m_picked = selectedAccount;
        m_items.addAll(filter(accounts));
    }

    /** The list shows these items instead (models only when the list shows models). */
    public void submitItems(List items) {
        m_items.clear();
        m_items.addAll(filter(items));
        notifyDataSetChanged();
    }

    private List filter(List items) {
        List out = new ArrayList();
        if (items != null) {
            for (Object item : items) {
                if (m_showModels || !(item instanceof AllocationItem) || ((AllocationItem) item).getDetails().getAllocationType()
                        != account.AllocationDetailsHolder.AllocationType.MODEL) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    public AccountItem getItem(int position) {
        return (AccountItem) m_items.get(position);
    }

    /** The account the user tapped last (the selected one until then). */
    public Account getPickedAccount() {
        return m_picked;
    }

    /** Whether the order may go to the account (it is among the valid accounts). */
    public boolean isValid(Account account) {
        return m_validAccounts == null || m_validAccounts.isEmpty()
                || m_validAccounts.contains(account) || m_validAccounts.contains(account.getId())
                || (account.getAlias() != null && m_validAccounts.contains(account.getAlias()));
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    public abstract AccountListItemHolder createItemHolder(View itemView);

    @Override
    public AccountListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return createItemHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountListItemHolder holder, int position) {
        AccountItem item = getItem(position);
        holder.bind(item, !isValid(item.getAccount()));
    }

    /** One account's row. */
    public class AccountListItemHolder extends RecyclerView.ViewHolder {
        private AccountItem m_item;

        public AccountListItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                if (m_item != null && isValid(m_item.getAccount())) {
                    onItemClicked(v, m_item);
                }
            });
        }

        /** Shows the account (name, and its id under it when they differ); warn: it cannot be picked. */
        public void bind(AccountItem item, boolean warn) {
            m_item = item;
            Account account = item.getAccount();
            String name = account.getDisplayName();
            String title = name != null && !name.isEmpty() ? name : account.getId();
            TextView text1 = itemView.findViewById(android.R.id.text1);
            TextView text2 = itemView.findViewById(android.R.id.text2);
            if (text1 != null) {
                text1.setText(title);
            }
            if (text2 != null) {
                text2.setText(title.equals(account.getId()) ? "" : account.getId());
            }
            itemView.setEnabled(!warn);
            itemView.setAlpha(warn ? 0.5f : 1f);
            itemView.setActivated(account.equals(m_picked));
        }

        /** The user tapped the account: it is the picked one, and the callback runs. */
        public void onItemClicked(View view, AccountItem item) {
            m_picked = item.getAccount();
            notifyDataSetChanged();
            if (m_callback != null) {
                m_callback.run();
            }
        }
    }
}
