package cylerel.activity.webdrv.restapiwebapp.lens;

import account.Account;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic;
import cylerel.shared.web.WebAppUrlData;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import webdrv.RestWebAppType;

/**
 * Url logic of a lens web app (a portfolio lens of the link type): it loads only while the lens is
 * enabled (else the "unsupported" text is shown as the load error), and, when account based, adds
 * the account ("acctId") the lens is shown for: the subscription's (LensAccountUrlLogic) or the
 * selected one.
 */
public class LensUrlLogic extends RestWebAppTypedUrlLogic {

    private final boolean m_accountBased;
    private final String m_unsupportedText;

    public LensUrlLogic(RestWebAppUrlLogic.UrlLogicParams params, RestWebAppType type, boolean accountBased,
            String unsupportedText) {
        super(params, type);
        m_accountBased = accountBased;
        m_unsupportedText = unsupportedText;
    }

    /** Whether the lens may be shown for this user. */
    public boolean isLensEnabled() {
        return false;
    }

    @Override
    public void start() {
        if (!isLensEnabled()) {
            onError(400, m_unsupportedText != null ? m_unsupportedText : "lens not supported");
            return;
        }
        super.start();
    }

    /** The lens page of the subscription's data (its path, e.g. a lens's settings) goes over the link's landing page. */
    @Override
    public WebAppUrlData prepareInitData(WebAppUrlData linkData) {
        if (params instanceof RestWebAppBaseSubscription) {
            linkData.merge(((RestWebAppBaseSubscription) params).getInitData());
        }
        return super.prepareInitData(linkData);
    }

    @Override
    public Account getAccount() {
        Account account = params instanceof LensAccountUrlLogic ? ((LensAccountUrlLogic) params).getAccount() : null;
        return account != null ? account : super.getAccount();
    }

    @Override
    public StringBuilder composeUrl(ssoserver.RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        StringBuilder sb = super.composeUrl(ssoParams);
        Account account = m_accountBased ? getAccount() : null;
        if (account != null && account.getAccountId() != null) {
            sb.append(sb.indexOf("?") >= 0 ? '&' : '?').append("acctId=").append(account.getAccountId());
        }
        return sb;
    }
}
