package cylerel.activity.navmenu;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import control.LinksManager;
import app.login.AccountSession;
import cylerel.shared.activity.links.LinksFragment;
import cylerel.shared.activity.links.LinksListener;
import cylerel.shared.app.BaseTwsPlatform;
import links.LinkItem;
import links.LinksCallback;
import utils.LogUtils;

/**
 * Gets the links of a link group (its type, "cylerel.activity.links.linksType" in the arguments,
 * e.g. RESEARCH) from the links manager and hands them to the attached links fragment.
 */
public class NavMenuLinksHelper {
    public static final String LINKS_TYPE = "cylerel.activity.links.linksType";

    private volatile LinksFragment m_fragment;

    public void attach(LinksFragment fragment) {
        m_fragment = fragment;
    }

    public void detach() {
        m_fragment = null;
    }

    /** Asks for the links of the type the arguments name; they go to the fragment if it is still attached. */
    public void requestLinks(final LinksFragment fragment, Bundle args) {
        final String type = args != null ? args.getString(LINKS_TYPE) : null;
        if (type == null) {
            LogUtils.logError("NavMenuLinksHelper.requestLinks: no links type");
            return;
        }
        LinksManager.getInstance().requestLinks(type, false, new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> links) {
                List<LinkItem> items = links != null ? links.get(type) : null;
                deliver(fragment, items != null ? items : Collections.<LinkItem>emptyList());
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("NavMenuLinksHelper.requestLinks(" + type + ") failed: " + error);
                deliver(fragment, Collections.<LinkItem>emptyList());
            }
        });
    }

    private void deliver(final LinksFragment fragment, final List<LinkItem> items) {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_fragment == fragment) {
                    fragment.setLinks(items);
                }
            }
        });
    }

    // ---- the links section of the navigation menu (NavMenuItemsAdapter.ExpandedLinksViewHolder) ----

    /** A dynamic link of the group, as the menu shows it. */
    public static final class Link {
        private final LinkItem m_item;

        Link(LinkItem item) {
            m_item = item;
        }

        public String title() {
            return m_item.getText();
        }

        /** The key the menu's icon lookup uses (NavigationMenuItems.provider.getIconRes). */
        public String iconKey() {
            return m_item.linkKey();
        }

        public LinkItem item() {
            return m_item;
        }
    }

    private final List<LinksListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile List<LinkItem> m_links = Collections.emptyList();
    private volatile String m_type;

    /** The static entries of the section (keys of NavigationMenuItems.provider.loadItems), shown before the dynamic links. */
    public List<String> linkKeys() {
        return Collections.emptyList();
    }

    /** A menu section shows the group the arguments name: its links are requested and it is told when they come. */
    public void addListener(LinksListener listener, Bundle args) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
        String type = args != null ? args.getString(LINKS_TYPE) : null;
        if (type != null) {
            m_type = type;
            refresh();
        }
    }

    /** Asks for the group's links again; the listening sections are told when they come. */
    public void refresh() {
        final String type = m_type;
        if (type == null) {
            return;
        }
        LinksManager.getInstance().requestLinks(type, false, new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> links) {
                List<LinkItem> items = links != null ? links.get(type) : null;
                m_links = items != null ? items : Collections.<LinkItem>emptyList();
                notifyListeners();
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("NavMenuLinksHelper.refresh(" + type + ") failed: " + error);
            }
        });
    }

    private void notifyListeners() {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (LinksListener l : m_listeners) {
                    l.notifyChange();
                }
            }
        });
    }

    public boolean hasLinks() {
        return !m_links.isEmpty();
    }

    public int linkCount() {
        return m_links.size();
    }

    public Link linkAt(int index) {
        List<LinkItem> links = m_links;
        return index >= 0 && index < links.size() ? new Link(links.get(index)) : null;
    }

    /** Opens the tapped link of the group (its page in the browser of the session). */
    public void openCategory(Activity activity, Link link) {
        if (link == null || link.item().url() == null) {
            LogUtils.logError("NavMenuLinksHelper.openCategory: no link");
            return;
        }
        AccountSession.instance().openUrl(link.item().url(), true);
    }
}
