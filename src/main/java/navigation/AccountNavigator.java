package navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Collections;

import ssoserver.AuthHeader;

/**
 * Opens the account-management pages (deposit, withdraw, settings, feedback, ...) that live on the
 * broker's web portal and need single sign-on. Every request ends as an AuthHeader, handed to the
 * Opener when one is installed, else shown in the app's web page screen at the server's address
 * for that page (signed on as the other web apps are); plain links open in a browser. The boolean
 * answers say whether something was opened.
 */
public class AccountNavigator {

    /** Shows the SSO page an AuthHeader names; false when it cannot. */
    public interface Opener {
        boolean open(Context context, AuthHeader header);
    }

    public static final String SSO_SCHEME = "sso";
    public static volatile Opener s_opener;

    public static void setOpener(Opener opener) {
        s_opener = opener;
    }

    /**
     * The page configuration menu of the screen: the activity's own when it offers one, else that
     * of its first shown fragment that does; null when none offers one.
     */
    public static android.app.Dialog createPageConfigDialog(android.app.Activity activity) {
        cylerel.shared.activity.configmenu.PageConfigProvider provider = null;
        if (activity instanceof cylerel.shared.activity.configmenu.PageConfigProvider) {
            provider = (cylerel.shared.activity.configmenu.PageConfigProvider) activity;
        } else if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof cylerel.shared.activity.configmenu.PageConfigProvider && f.isVisible()) {
                    provider = (cylerel.shared.activity.configmenu.PageConfigProvider) f;
                    break;
                }
            }
        }
        return provider == null ? null : new cylerel.shared.activity.configmenu.PageConfigDialog(activity, provider);
    }

    /** The page configuration menu of the page the screen shows (its first shown fragment that offers one); null when none. */
    public static android.app.Dialog createRelatedPageDialog(android.app.Activity activity) {
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof cylerel.shared.activity.configmenu.PageConfigProvider && f.isVisible()) {
                    return new cylerel.shared.activity.configmenu.PageConfigDialog(activity, (cylerel.shared.activity.configmenu.PageConfigProvider) f);
                }
            }
        }
        return null;
    }

    /** Opens the page of the header (through the installed opener, else in the web page screen). */
    public static boolean navigate(Context context, AuthHeader header) {
        if (context == null || header == null) {
            return false;
        }
        Opener opener = s_opener;
        return opener != null ? opener.open(context, header) : openWebPage(context, header);
    }

    /**
     * Opens the page in the header's activity, else the app's web page screen, at the server's web-app address
     * "/webapp/<action>/<page>" with the header's parameters; false (and a log line) without a server address.
     */
    private static boolean openWebPage(Context context, AuthHeader header) {
        com.connection.connect.BaseConnectLogic server = com.connection.connect.BaseConnectLogic.getInstance();
        if (server == null || server.serverAddress() == null) {
            Log.w("aTws", "AccountNavigator: no server address; page " + header.getAction() + "/" + header.getPage() + " not opened");
            return false;
        }
        String base = (server.isSecureConnectSuppressed() ? "http://" : "https://") + server.serverAddress() + "/webapp/" + header.getAction()
                + (header.getPage() == null ? "" : "/" + header.getPage());
        Class activity = header.getActivityClass() != null ? header.getActivityClass() : app.broker.AppServices.getRouter().gen2WebViewActivity();
        Intent intent = restapi.RestApiWebAppActivity.startIntent(context, activity, new cylerel.shared.web.WebAppUrlData()
                .url(header.builder().buildUrl(base, header.getParameters())).title(header.getHeader()).noSso(header.isDirect()).authHeader(header));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public static boolean open(Context context, AuthHeader header) {
        return navigate(context, header);
    }

    public static boolean openSso(Context context, AuthHeader header) {
        return navigate(context, header);
    }

    public static boolean openSsoTarget(Activity activity, AuthHeader header) {
        return navigate(activity, header);
    }

    public static boolean openWebApp(Activity activity, AuthHeader header) {
        return navigate(activity, header);
    }

    public static boolean startFeedback(Context context, AuthHeader header) {
        return navigate(context, header);
    }

    /** Opens the portal page of an account action ("account_deposit", "account_withdraw", ...). */
    public static boolean openAccountAction(Activity activity, String action) {
        return navigate(activity, new AuthHeader(action, null, false, null));
    }

    public static boolean navigateTo(Activity activity, String action) {
        return openAccountAction(activity, action);
    }

    public static boolean startAccountFlow(Activity activity, String action) {
        return openAccountAction(activity, action);
    }

    /**
     * An "sso://action/page?params" link opens that portal page; other links open in a browser.
     */
    public static boolean openSsoLink(Activity activity, String link, String title) {
        AuthHeader header = headerOf(link);
        if (header == null) {
            return openLink(activity, link);
        }
        header.header(title);
        return navigate(activity, header);
    }

    public static boolean openUrl(Context context, String url) {
        AuthHeader header = headerOf(url);
        return header != null ? navigate(context, header) : openLink(context, url);
    }

    /** Opens a plain link in a browser (SSO links go to their portal page). */
    public static boolean openLink(Context context, String link) {
        if (context == null || link == null || link.isEmpty()) {
            return false;
        }
        AuthHeader header = headerOf(link);
        if (header != null) {
            return navigate(context, header);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("aTws", "AccountNavigator: nothing opens " + link);
            return false;
        }
    }

    /** The AuthHeader of an "sso://action/page?name=value" link; null for any other link. */
    public static AuthHeader headerOf(String link) {
        if (link == null) {
            return null;
        }
        Uri uri = Uri.parse(link);
        if (!SSO_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String action = uri.getHost();
        String page = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        AuthHeader header = new AuthHeader(action, page, false, Collections.<String, String>emptyMap());
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        header.setParameters(params);
        return header;
    }
}
