/*
 * Contract-details section that shows a REST SSO web app in a web view and adds a "show more" link
 * to the section title. The section's subscription is looked up through the host SectionNavigator
 * on each use rather than kept. Enable changes are passed to the subscription, which is subscribed
 * if needed, and then the link's visibility is refreshed. The link opens the full web app through
 * the subscription's openMoreUrl, using the navigator's header title.
 */
package cylerel.activity.webdrv.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Record;

import util.StringUtils;

import contractdetails.ContractDetailsHolder;

import cylerel.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import cylerel.activity.contractdetails2.SectionNavigator;
import cylerel.app.R;
import cylerel.shared.persistent.SectionInfo;
import cylerel.shared.util.BaseUIUtil;

import webdrv.WebAppType;

/**
 * Contract details section presenter for a Rest based WebApp section, with a "show more" link in the section title.
 */
public class RestWebAppSectionPresenter extends BaseWebViewCdSectionWrapper {

    public final SectionInfo sectionInfo;
    public TextView showMoreLink;

    public RestWebAppSectionPresenter(SectionInfo sectionInfo, ViewGroup parentView, SectionNavigator secNavigator,
                                      ContractDetailsHolder cdSource,
                                      int weight) {
        // The id and options go to the base wrapper; sectionInfo is kept for the symbol check and
        // for the subscription lookup.
        super(sectionInfo.id(), parentView, secNavigator, cdSource,
                weight, sectionInfo.options());
        this.sectionInfo = sectionInfo;
    }

    @Override
    public void setData(Object contentDescription) {

    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    public RestWebAppSectionSubscription newSectionSubscription(SectionInfo sectionInfo, boolean enabled, Record record) {
        return new RestWebAppSectionSubscription(sectionInfo, enabled, record);
    }

    public RestWebAppSectionSubscription getSectionSubscription() {
        // Assumes the host is a SectionNavigator; callers null-check the returned subscription.
        return ((SectionNavigator) getHost()).getSubscription().sectionSubscription(sectionInfo);
    }

    public void onVisibilityChange(boolean isClosed) {
        // The viewport is only recalculated when the section closes and a web view exists.
        if(getWebView() != null && isClosed) {
            getWebView().webAppProcessor().updateViewport();
        }
    }

    @Override
    public View createSectionView(String title) {
        View sectionView = super.createSectionView(title);
        ViewGroup extraHolder = sectionView.findViewById(R.id.sectionTitleExtraContainer);
        // Inflates the extra header into the title container and finds the link in it; the link
        // starts hidden until updateShowMoreLink shows it.
        showMoreLink = LayoutInflater.from(sectionView.getContext()).inflate(R.layout.reuters_section_extra_header, extraHolder).findViewById(R.id.show_more_link);
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(this::onShowMoreClick);
        return sectionView;
    }

    public final void onShowMoreClick(View v) {
        RestWebAppSectionSubscription rwas = getSectionSubscription();
        if(rwas != null) { rwas.openMoreUrl(((SectionNavigator) getHost()).headerTitle().toString()); }
    }

    public final RestWebAppSectionSubscription applyEnabled(boolean enabled) {
        RestWebAppSectionSubscription rwas =  getSectionSubscription();
        if (rwas != null) {
            rwas.setEnabled(enabled);
        }
        return rwas;
    }
    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        final RestWebAppSectionSubscription rwas = applyEnabled(enabled);
        // Enabling subscribes only when not already subscribed, so one subscription is not
        // subscribed twice.
        if (enabled && rwas != null && !rwas.isSubscribed()) {
            rwas.subscribe(true);
        }
        updateShowMoreLink(enabled);
    }

    @Override
    public void onConidChanged(Integer newConid) {
        // Only a null conid triggers a refresh, done with enabled set to true.
        if(newConid == null) { updateShowMoreLink(true); }
    }

    public final void updateShowMoreLink(boolean enabled) {
        RestWebAppSectionSubscription rwas = getSectionSubscription();
        if(rwas != null) {
            // The link needs all of these: enabled, expanded, a non-empty symbol, and SSO still
            // pending. For example, an expanded section with a symbol stays hidden after an SSO
            // failure, because that clears ssoPending.
            boolean makeVisible = enabled && isExpanded() && StringUtils.isNotEmpty(sectionInfo.webDrivenInfo().symbol());
            BaseUIUtil.setVisible(showMoreLink, makeVisible && rwas.isSsoPending());
        }
    }
}
