package cylerel.shared.ui.component;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a help page: the app's own links (ibkey:, the app's schemes) are handled by the app, web
 * pages by the browser.
 */
public final class HelpOpener {

    private HelpOpener() {
    }

    /**
     * Returns false when nothing can open the URL.
     */
    public static boolean openUrl(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("HelpOpener", "Nothing opens " + url);
            return false;
        }
    }
}
