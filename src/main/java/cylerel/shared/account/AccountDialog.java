package cylerel.shared.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AllocationDataHolder;
import cylerel.shared.app.AppDialog;
import strings.ResourceStrings;

/**
 * The account chooser dialog: the session's accounts in a list (models only when the options ask
 * for them, KEY_SHOW_MODELS; a title unless KEY_SHOW_HEADER is false; the session's account list has
 * no sub-accounts, so KEY_SHOW_SUB_ACCOUNTS changes nothing). The accounts the listener offers (getAccounts) can be picked; a pick goes to the
 * listener (selectAccount) and then to onAccountSelected.
 */
public class AccountDialog extends AppDialog {
    public static final String KEY_SHOW_SUB_ACCOUNTS = "show_sub_accounts";
    public static final String KEY_SHOW_MODELS = "show_models";
    public static final String KEY_SHOW_HEADER = "show_header";

    private final AccountSelectionListener m_listener;
    private final AccountListBase m_adapter;

    public AccountDialog(Context context, Bundle options, AccountSelectionListener listener) {
        super(context);
        m_listener = listener;
        Bundle args = options != null ? options : new Bundle();
        boolean showModels = args.getBoolean(KEY_SHOW_MODELS, false);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (args.getBoolean(KEY_SHOW_HEADER, true)) {
            TextView title = new TextView(context);
            title.setText(ResourceStrings.getString(cylerel.app.R.string.ACCOUNT));
            content.addView(title);
        }
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);

        List accounts = new ArrayList(AllocationDataHolder.accounts());
        m_adapter = createAdapter(accounts, getSelectedAccount(), listener, this::onPicked, showModels);
        list.setAdapter(m_adapter);
    }

    /** The rows of the dialog over the accounts (the selected one marked). */
    public AccountListBase createAdapter(List accounts, Account selectedAccount, AccountSelectionListener listener, Runnable callback, boolean showModels) {
        return new AccountListBase(accounts, selectedAccount, callback, listener.getAccounts(), showModels) {
            @Override
            public AccountListItemHolder createItemHolder(View itemView) {
                return new AccountListItemHolder(itemView);
            }
        };
    }

    private void onPicked() {
        Account account = m_adapter != null ? m_adapter.getPickedAccount() : null;
        if (account != null) {
            m_listener.selectAccount(account);
            onAccountSelected(account);
        }
    }

    /** An account was picked (and handed to the listener). */
    public void onAccountSelected(Account account) {
    }

    /** The account selected now (the listener's). */
    public Account getSelectedAccount() {
        return m_listener != null ? m_listener.getSelectedAccount() : null;
    }

    public AccountListBase getAdapter() {
        return m_adapter;
    }

    public View getContentView() {
        return getDialogView();
    }
}
