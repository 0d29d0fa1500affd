/*
 * Shows one news article at a time in a REST web app fragment, with two optional buttons for
 * stepping to the next or previous article. Each click moves the fragment's subscription. updateUI
 * then asks the fragment which directions remain, toggles button visibility, and sets the toolbar
 * title from the current article's header HTML, falling back to a generic string.
 * createNewsDetailsIntent packs the url data plus optional lists of article ids and headers, which
 * the fragment reads back as arguments.
 */
package cylerel.activity.webdrv.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.WebAppUrlData;

import java.util.ArrayList;
import java.util.List;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

public class RestWebAppNewsDetailsActivity extends RestWebAppActivity<RestWebAppNewsDetailsFragment> {

    /**
     * These buttons stay null when the layout has no view with the matching id.
     */
    private View m_nextButton;
    private View m_prevButton;

    @Override
    public RestWebAppNewsDetailsFragment createFragment() {
        RestWebAppNewsDetailsFragment frag = new RestWebAppNewsDetailsFragment();
        frag.setArguments(getIntent().getExtras());
        return frag;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Button setup and the first UI sync are skipped when there is no fragment, because
        // updateUI dereferences fragment().
        if (fragment() != null) {
            final RestWebAppNewsDetailsFragment fragment = fragment();

            m_nextButton = findViewById(R.id.next_news_Button);
            if (m_nextButton != null) {
                m_nextButton.setOnClickListener(v -> {
                    fragment.onNextNewsArticle();
                    // updateUI runs right after the move, so button visibility and the title match
                    // the new current article.
                    updateUI();
                });
            }
            m_prevButton = findViewById(R.id.prev_news_Button);
            if (m_prevButton != null) {
                m_prevButton.setOnClickListener(v -> {
                    fragment.onPrevNewsArticle();
                    updateUI();
                });
            }

            // Initial sync of button visibility and title before any click.
            updateUI();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    private void updateUI() {
        BaseUIUtil.setVisible(m_nextButton, fragment().hasNextArticle());
        BaseUIUtil.setVisible(m_prevButton, fragment().hasPrevArticle());

        updateTitle();
    }

    private void updateTitle() {
        String headerHtml = fragment().headerForCurrentArticle();
        // The toolbar's title view is cast to TextView, so it must be one.
        TextView title = (TextView) getTwsToolbar().getTitleView();

        // Headers are HTML and are rendered through Html.fromHtml. A header that
        // StringUtils.isNotEmpty rejects shows the NEWS_DETAILS resource string instead.
        title.setText(StringUtils.isNotEmpty(headerHtml)
                ? Html.fromHtml(headerHtml)
                : ResourceStrings.getString(R.string.NEWS_DETAILS));
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_rest_news_details;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    public static Intent createNewsDetailsIntent(Context activity, WebAppUrlData urlData, List<String> articleIds, List<String> articleHeaders) {
        Intent newsDetailsIntent = new Intent(activity, RestWebAppNewsDetailsActivity.class);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a new
        // one.
        newsDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newsDetailsIntent.putExtra("cylerel.activity.webapp.url.data", urlData);
        newsDetailsIntent.putExtra("cylerel.activity.transparent", true);
        // Both lists are attached only when the id list passes LogUtils.isEmpty's check. A null
        // header list then leaves the headers extra absent.
        if (!LogUtils.isEmpty(articleIds)) {
            if (articleIds != null) {
                // An ArrayList is passed as is; any other List is copied, because
                // putStringArrayListExtra takes an ArrayList.
                newsDetailsIntent.putStringArrayListExtra("cylerel.activity.news.artclies.ids", articleIds instanceof ArrayList ? (ArrayList<String>)articleIds : new ArrayList<String>(articleIds));
            }
            if (articleHeaders != null) {
                newsDetailsIntent.putStringArrayListExtra("cylerel.activity.news.artclies.headers", articleHeaders instanceof ArrayList ? (ArrayList<String>)articleHeaders : new ArrayList<String>(articleHeaders));
            }
        }
        return newsDetailsIntent;
    }

}
