package cylerel.activity.portfolio;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import cylerel.shared.web.WebAppUrlData;

/** Opens a portfolio link (a web page URL) in the given web app activity. */
public final class PortfolioLinkOpener {

    public static final PortfolioLinkOpener INSTANCE = new PortfolioLinkOpener();

    private PortfolioLinkOpener() {
    }

    public void open(FragmentActivity activity, String url, Class activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("cylerel.activity.webapp.url.data", new WebAppUrlData().url(url));
        activity.startActivity(intent);
    }
}
