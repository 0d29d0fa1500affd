package cylerel.shared.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import strings.ResourceStrings;

/**
 * The app's own tools that links can open ("<scheme>://<tool>" with the tool's name as host).
 * Opening one hands the link to the activity of the app that handles it.
 */
public enum MobileTool {
    RELOGIN_LIVE("relogin_live");

    /** What the opener passes along: the items it works on and its title. */
    public abstract static class OrderFieldBase {
        public abstract List getItems();

        public abstract String getTitle();
    }

    /** The context a link is opened from. */
    public abstract static class ToolContext extends OrderFieldBase {
        @Override
        public String getTitle() {
            return null;
        }

        /** The screen's subscription the link is opened from; null when the opener has none. */
        public Object getSubscription() {
            return null;
        }
    }

    /** What a login check started for a tool reports back to. */
    public abstract static class ToolCallback extends OrderFieldBase {
    }

    public static final String EXTRA_TITLE = "cylerel.mobile_tool.title";

    private final String m_host;

    MobileTool(String host) {
        m_host = host;
    }

    public String host() {
        return m_host;
    }

    /** The tool the link names, null when none. */
    public static MobileTool getMobileToolByURI(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return null;
        }
        for (MobileTool t : values()) {
            if (t.m_host.equalsIgnoreCase(host)) {
                return t;
            }
        }
        return null;
    }

    /** Each tool the app supports, as ("supports_<tool>", true), for web pages. */
    public static List<Pair<String, Object>> getToolsFeatureFlags() {
        List<Pair<String, Object>> flags = new ArrayList<>();
        for (MobileTool t : values()) {
            flags.add(new Pair<>("supports_" + t.m_host, Boolean.TRUE));
        }
        return flags;
    }

    /** Opens the link in the app; null when opened, else the message to show. */
    public String open(Activity activity, Uri uri, OrderFieldBase param) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (param != null && param.getTitle() != null) {
            intent.putExtra(EXTRA_TITLE, param.getTitle());
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return ResourceStrings.getString(cylerel.app.R.string.UNKNOWN_TOOL_LINK, uri.toString());
        }
        activity.startActivity(intent);
        return null;
    }
}
