/*
 * Plugs a calendar web app into a contract details section. The presenter creates a
 * CalendarWebAppSubscription for each section. That subscription creates a
 * CalendarWebAppUrlBuilder, passing itself both as the enclosing instance and as the URL parameter
 * source. The builder adds the show-buttons flag to each URL it composes, reading the key through
 * getShowButtonsKey.
 */
package cylerel.activity.contractdetails2;

import android.view.ViewGroup;

import contractdetails.ContractDetailsHolder;
import control.Record;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionPresenter;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import cylerel.shared.persistent.CdSection;
import cylerel.shared.persistent.SectionInfo;
import cylerel.shared.web.WebAppUrlData;

public class CalendarWebAppSection extends RestWebAppSectionPresenter {

    public CalendarWebAppSection(
            CdSection sectionType,
            ViewGroup cdParent,
            SectionNavigator cdActivity,
            ContractDetailsHolder contractManager,
            int layoutResource) {
        super(sectionType, cdParent, cdActivity, contractManager, layoutResource);
    }

    @Override
    public CalendarWebAppSubscription newSectionSubscription(SectionInfo sectionType, boolean showingRightNow, Record record) {
        return new CalendarWebAppSubscription(sectionType, showingRightNow, record);
    }

    public static class CalendarWebAppSubscription extends RestWebAppSectionSubscription {

        /**
         * This is a public static field that is not final, so getShowButtonsKey returns whatever
         * value it holds at the time of the call.
         */
        public static String SHOW_BUTTONS_KEY = "showbuttons";

        public CalendarWebAppSubscription(SectionInfo sectionType, boolean showingRightNow, Record record) {
            super(sectionType, showingRightNow, record);
        }

        public static String getShowButtonsKey() {
            return SHOW_BUTTONS_KEY;
        }

        @Override
        public RestWebAppSectionSubscription.RestWebAppSectionUrlLogic createSectionUrlLogic(WebAppUrlData urlData) {
            // The subscription is passed twice: once as the outer instance of the inner URL logic
            // class and once as its parameters.
            return new CalendarWebAppUrlBuilder(this, urlData, this);
        }

        @Override
        public String loggerName() {
            return "CalendarWebAppCdSectionSubscription";
        }
    }
}
