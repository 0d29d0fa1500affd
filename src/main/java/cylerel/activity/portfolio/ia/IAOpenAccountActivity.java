package cylerel.activity.portfolio.ia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;
import navigation.AccountNavigator;

/**
 * Opening an account (ActivityRegistry.iaOpenAccountActivity()): started with the account
 * application's link as its data (an "sso://" portal page or a web address, title in
 * EXTRA_TITLE), or with a web-app url (PortfolioLinkOpener's, a query such as "?source=mobile_trade")
 * that the account application's portal page takes, it opens that link through AccountNavigator and
 * leaves; without a link there is nothing to open and it leaves at once.
 */
public class IAOpenAccountActivity extends BaseActivity<BaseSubscription> {

    /** The portal page of the account application. */
    private static final String APPLICATION_PAGE = AccountNavigator.SSO_SCHEME + "://ia/open_account";

    @Override
    public int customTitleLayoutId() {
        return NO_TITLE;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri link = intent != null ? intent.getData() : null;
        WebAppUrlData page = intent != null ? WebHtmlUtil.getWebAppUrlData(intent.getExtras()) : null;
        if (link == null && page != null && page.url() != null) {
            link = Uri.parse(APPLICATION_PAGE + page.url());
        }
        if (link == null) {
            logger().err(".onCreate: no account application link");
        } else if (!AccountNavigator.openSsoLink(this, link.toString(), intent.getStringExtra(Intent.EXTRA_TITLE))) {
            logger().err(".onCreate: can't open " + link);
        }
        finish();
    }
}
