/*
 * Abstract leaf activity that hosts a web-driven fragment. On creation it sets the toolbar title
 * from the web-app URL data in the launch intent's extras. It also sets up the navigation icon on
 * every toolbar with the leaf image.
 */
package cylerel.activity.webdrv.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import util.StringUtils;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;

public abstract class RestWebAppActivity<U extends WebDrivenFragment> extends WebDrivenFragmentActivity<U> {
    private WebAppUrlData m_webappInitData;

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        setupTitle();
    }

    public void setupTitle() {
        // Called for its side effect of filling m_webappInitData, which the next lines read
        // directly.
        webappInitData();
        String webAppDynamicTitle = null;
        WebAppUrlData webAppUrlData = this.m_webappInitData;
        if (webAppUrlData != null) {
            webAppDynamicTitle = webAppUrlData.dynamicTitle();
        }
        // Only a non-empty dynamic title replaces the toolbar title, and it is parsed as HTML so
        // markup renders.
        if (StringUtils.isNotEmpty(webAppDynamicTitle)) {
            ((TextView) getTwsToolbar().getTitleView()).setText(Html.fromHtml(webAppDynamicTitle));
        }
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            BaseUIUtil.setupNavigation(twsToolbar, isNavigationRoot(), titleImageForLeaf());
        }
    }

    public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
        return TwsToolbar.NavDefaultDrawable.BACK;
    }

    /**
     * Parsed from the intent extras on the first call and cached. If the parse gives null, the
     * next call tries again.
     */
    public WebAppUrlData webappInitData() {
        if (this.m_webappInitData == null) {
            this.m_webappInitData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        }
        return this.m_webappInitData;
    }
}
