package cylerel.activity.navmenu;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import control.LinksManager;
import cylerel.shared.activity.links.LinksFragment;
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
}
