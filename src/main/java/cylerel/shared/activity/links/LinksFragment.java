/*
 * Shows link labels in a plain ListView backed by an ArrayAdapter, with m_links holding the
 * LinkItem for each adapter position. setLinks may arrive before or after the view exists: the
 * links are kept, and showLinks draws them once the adapter is built. A tap looks the link up by
 * position and opens its URL through the account session.
 */
package cylerel.shared.activity.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.login.AccountSession;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.navmenu.NavMenuLinksHelper;
import cylerel.activity.navmenu.accountmenu.AccountMenuLinksSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import links.LinkItem;

/**
 * Lists the links of one link group (the type in its arguments, NavMenuLinksHelper.LINKS_TYPE);
 * a tap opens the link. Its subscription (AccountMenuLinksSubscription) asks for the links.
 */
public class LinksFragment extends BaseFragment<AccountMenuLinksSubscription> {
    private final List<LinkItem> m_links = new ArrayList<>();
    private ArrayAdapter<String> m_adapter;

    @Override
    public AccountMenuLinksSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        Bundle args = getArguments();
        // Without arguments, or without the key in them, the type is null and is passed on as
        // such.
        String type = args != null ? args.getString(NavMenuLinksHelper.LINKS_TYPE) : null;
        return new AccountMenuLinksSubscription(key, new NavMenuLinksHelper(), type);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        m_adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Adapter positions match m_links indexes because showLinks adds labels in list order;
            // the bound check ignores a tap on a position the links no longer cover.
            if (position < m_links.size()) {
                String url = m_links.get(position).getUrl();
                if (url != null) {
                    AccountSession.getInstance().openUrl(url, true);
                }
            }
        });
        showLinks();
        return list;
    }

    /** The group's links to show (in order). */
    public void setLinks(List<LinkItem> links) {
        m_links.clear();
        m_links.addAll(links);
        showLinks();
    }

    private void showLinks() {
        if (m_adapter == null) {
            // Before the view is created there is no adapter; the stored links are then shown by
            // the call in onCreateViewGuarded.
            return;
        }
        m_adapter.clear();
        for (LinkItem link : m_links) {
            // A link with no text is labelled by its key.
            m_adapter.add(link.getText() != null ? link.getText() : link.linkKey());
        }
        m_adapter.notifyDataSetChanged();
    }
}
