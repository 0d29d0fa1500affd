package cylerel.activity.contactus;

import contactus.ContactUsWebApp;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;

import webdrv.WebAppType;

/**
 * The contact us screen (the welcome screen's Contact us): hosts the contact us web app
 * (ContactUsWebApp), whose page is the server's link for RestWebAppType.CONTACT_US.
 */
public class ContactUsActivity extends RestWebAppActivity<ContactUsActivity.ContactUsFragment> {

    @Override
    public ContactUsFragment createFragment() {
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** The web app's fragment; a start without url data gets an empty one (the link supplies the page). */
    public static class ContactUsFragment extends RestWebAppFragment<ContactUsWebApp> {
        @Override
        public ContactUsWebApp newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData initData) {
            return new ContactUsWebApp(subscriptionKey, initData != null ? initData : new WebAppUrlData());
        }

        @Override
        public WebAppType webappType() {
            return WebAppType.RestApi_SSO;
        }
    }
}
