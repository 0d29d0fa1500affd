package newsdetails;

import java.util.ArrayList;
import java.util.List;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.AppUtils;

/**
 * The news article web app: shows one article of a list (the ids and headers the news list
 * handed over) and moves to the next / previous one; the article's id goes into the url as
 * "articleId".
 */
public class NewsDetailsSubscription extends RestWebAppBaseSubscription {

    private final List<String> m_articleIds = new ArrayList<>();
    private final List<String> m_articleHeaders = new ArrayList<>();
    private int m_current = -1;
    private String m_currentId;

    public NewsDetailsSubscription(BaseSubscription.SubscriptionKey key, WebAppUrlData urlData) {
        super(key, urlData);
    }

    public void setArticleIds(List<String> ids) {
        m_articleIds.clear();
        if (ids != null) {
            m_articleIds.addAll(ids);
        }
        m_current = m_articleIds.indexOf(m_currentId);
    }

    public void setArticleHeaders(List<String> headers) {
        m_articleHeaders.clear();
        if (headers != null) {
            m_articleHeaders.addAll(headers);
        }
    }

    /** The article shown first; its place in the list decides next / previous. */
    public void setCurrentArticleId(String articleId) {
        m_currentId = articleId;
        m_current = m_articleIds.indexOf(articleId);
    }

    public boolean hasNextArticle() {
        return m_current >= 0 && m_current < m_articleIds.size() - 1;
    }

    public boolean hasPrevArticle() {
        return m_current > 0;
    }

    public void moveToNextArticle() {
        if (hasNextArticle()) {
            select(m_current + 1);
        }
    }

    public void moveToPrevArticle() {
        if (hasPrevArticle()) {
            select(m_current - 1);
        }
    }

    private void select(int index) {
        m_current = index;
        m_currentId = m_articleIds.get(index);
    }

    /** The header of the article shown; null when the list has none for it. */
    public String currentArticleHeader() {
        return m_current >= 0 && m_current < m_articleHeaders.size() ? m_articleHeaders.get(m_current) : null;
    }

    /** Loads the current article again (after a move). */
    public void reload() {
        if (urlLogic != null) {
            urlLogic.stop();
        }
        onSubscribeImpl();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(getInitDataOrDefault(), this) {
            @Override
            public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
                StringBuilder sb = super.composeURL(ssoParams);
                if (m_currentId != null) {
                    AppUtils.addUrlParam(sb, "articleId", m_currentId);
                }
                return sb;
            }
        };
    }

    @Override
    public String loggerName() {
        return "NewsDetailsSubscription";
    }
}
