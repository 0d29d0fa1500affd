/*
 * Backs the news details screen with a NewsDetailsSubscription seeded from the fragment arguments:
 * the lists of article ids and headers, plus the current id from the url data. The navigation
 * helpers used by the activity act only when the current subscription is a
 * NewsDetailsSubscription. Otherwise they report no next or previous article and a null header,
 * and moves do nothing. A move changes the subscription's current article and then reloads it; the
 * caller refreshes its own UI afterwards.
 */
package cylerel.activity.webdrv.restapiwebapp.news;

import android.os.Bundle;

import newsdetails.NewsDetailsSubscription;

import cylerel.activity.base.ActivityStateMode;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import webdrv.WebAppType;

public class RestWebAppNewsDetailsFragment extends RestWebAppFragment<NewsDetailsSubscription> {

    @Override
    public NewsDetailsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
            WebAppUrlData urlData) {
        NewsDetailsSubscription subscription = new NewsDetailsSubscription(key, urlData);
        
        Bundle args = getArguments();
        // Missing arguments or absent keys leave these lists null. The keys match the ones written
        // by createNewsDetailsIntent.
        subscription.setArticleIds(args != null ? args.getStringArrayList("cylerel.activity.news.artclies.ids") : null);
        subscription.setArticleHeaders(args != null ? args.getStringArrayList("cylerel.activity.news.artclies.headers") : null);
        // The starting article comes from the url data, not from the id list.
        subscription.setCurrentArticleId(urlData != null ? urlData.articleId() : null);
        
        return subscription;
    }

    @Override
    public ActivityStateMode backPressActionForLoadedWebApp() {
        // After the web app has loaded, back press keeps the activity in the SHOWN state here.
        return ActivityStateMode.SHOWN;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return true;
    }

    @Override
    public String loggerName() {
        return "RestWebAppNewsDetailsFragment";
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    public boolean hasNextArticle() {
        // instanceof is false for null, so a missing subscription yields false, just as another
        // subscription type does.
        BaseSubscription s = getSubscription();
        return (s instanceof NewsDetailsSubscription)
                ? ((NewsDetailsSubscription)s).hasNextArticle()
                : false;
    }

    public boolean hasPrevArticle() {
        BaseSubscription s = getSubscription();
        return (s instanceof NewsDetailsSubscription)
                ? ((NewsDetailsSubscription)s).hasPrevArticle()
                : false;
    }

    public String headerForCurrentArticle() {
        BaseSubscription s = getSubscription();
        // This null is what makes the activity fall back to the generic title.
        return (s instanceof NewsDetailsSubscription)
            ? ((NewsDetailsSubscription)s).currentArticleHeader()
            : null;
    }

    public void onNextNewsArticle() {
        BaseSubscription s = getSubscription();
        if (s instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription sa = (NewsDetailsSubscription)s;
            sa.moveToNextArticle();
            // Reloading after the move makes the web app display the newly selected article.
            sa.reload();
        }
    }

    public void onPrevNewsArticle() {
        BaseSubscription s = getSubscription();
        if (s instanceof NewsDetailsSubscription) {
            NewsDetailsSubscription sa = (NewsDetailsSubscription)s;
            sa.moveToPrevArticle();
            // Reloading after the move makes the web app display the previous article.
            sa.reload();
        }
    }
}
