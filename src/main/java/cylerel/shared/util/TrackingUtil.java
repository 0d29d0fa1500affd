package cylerel.shared.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.function.Predicate;

import strings.ResourceStrings;
import util.StringUtils;
import utils.TaggedLogger;

/**
 * Usage tracking and the help pages ("FAQ", disclosures) that tracked info icons open. Events go
 * to the app log (the analytics service is not part of this project). Help pages are opened from
 * {@link #helpBaseUrl} plus the page tag.
 */
public class TrackingUtil {

    public static final String CLICK_EVENT = "click";
    public static final String DEFAULT_TRACKING = "default";

    /** Base address of the help pages (a setting; loopback by default). */
    public static String helpBaseUrl = "http://localhost/help/";

    /** Whether tracking (and the screens that depend on it) is allowed. */
    public static volatile boolean trackingAllowed = true;

    public static final Predicate<Object> ALLOWED = o -> trackingAllowed;

    /** An FAQ icon is shown for any present owner. */
    public static final Predicate<Object> FAQ_ICON_FILTER = o -> o != null;

    private static final TaggedLogger LOG = new TaggedLogger("TrackingUtil:");

    private TrackingUtil() {
    }

    // ---- events ----

    public static void trackEvent(String event, int value) {
        if (trackingAllowed) {
            LOG.log("event " + event + " value=" + value);
        }
    }

    public static void trackEvent(String event, String title, boolean isPage) {
        if (trackingAllowed) {
            LOG.log("event " + event + " title=" + title + (isPage ? " (page)" : ""));
        }
    }

    /** Tracks the event and shows its help page (the title is only tracked). */
    public static void trackEvent(String pageTag, String title) {
        openPage(pageTag, title);
    }

    /** Tracks the click with the tag, then runs the listener. */
    public static void setClickListener(View view, String trackingTag, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            trackEvent(trackingTag, view.getId());
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public static void setTrackedClickListener(View view, String trackingTag, View.OnClickListener listener) {
        setClickListener(view, trackingTag, listener);
    }

    // ---- help pages ----

    public static String helpUrl(String pageTag) {
        return helpBaseUrl + StringUtils.nullToEmpty(pageTag);
    }

    /** Opens the help page with the tag (the title is only tracked). */
    public static void openPage(String pageTag, String title) {
        trackEvent(pageTag, title, true);
        Context context = ResourceStrings.context();
        if (context != null) {
            BaseUIUtil.openUrl(context, helpUrl(pageTag));
        }
    }

    public static void track(String pageTag, int titleId) {
        openPage(pageTag, titleId == 0 ? null : ResourceStrings.getString(titleId));
    }

    public static void track(String pageTag, String title, boolean isPage) {
        openPage(pageTag, title);
    }

    public static void openDisclosure(String pageTag, int titleId) {
        track(pageTag, titleId);
    }

    public static void openFaq(String source, int row) {
        openPage(source, "row " + row);
    }

    /** Opens a full link (not a help page tag). */
    public static void openUrl(String url, int titleId) {
        trackEvent(url, titleId);
        Context context = ResourceStrings.context();
        if (context != null) {
            BaseUIUtil.openUrl(context, url);
        }
    }

    public static void openLink(String url, String title) {
        trackEvent(url, title, true);
        Context context = ResourceStrings.context();
        if (context != null) {
            BaseUIUtil.openUrl(context, url);
        }
    }

    public static void setupFaqLink(View view, String pageTag, int titleId) {
        setClickListener(view, pageTag, v -> track(pageTag, titleId));
    }

    /** Shows the icon when the filter accepts it; a click runs the action. */
    public static void setupFaqIcon(View icon, Predicate<View> filter, View.OnClickListener action) {
        if (icon == null) {
            return;
        }
        boolean shown = filter == null || filter.test(icon);
        BaseUIUtil.setVisible(icon, shown);
        if (shown) {
            setClickListener(icon, CLICK_EVENT, action);
        }
    }

    /** A click on the view opens the help page of the tag. */
    public static void setTrackingTag(View view, String pageTag) {
        setTrackingTag(view, pageTag, null, true);
    }

    public static void setTrackingTag(View view, String pageTag, String title, boolean isPage) {
        setClickListener(view, pageTag, v -> {
            if (isPage) {
                openPage(pageTag, title);
            } else {
                trackEvent(pageTag, title, false);
            }
        });
    }

    public static void setupInfoSign(View view, String pageTag) {
        setTrackingTag(view, pageTag);
    }

    public static void bindInfo(ImageView icon, String pageTag) {
        setTrackingTag(icon, pageTag);
    }
}
