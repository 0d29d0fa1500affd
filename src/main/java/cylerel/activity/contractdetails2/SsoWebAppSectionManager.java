/*
 * Presents a standalone, header-less web-app section of type RestApi_SSO on the contract-details
 * screen. createSubscription ignores the production flag and returns a HotNewsSectionSubscription
 * built with the given section type and record. That subscription creates URL logic that reports
 * the section name "CD" and marks itself required. When content visibility changes, it makes the
 * activity's "lasthot" section view visible and shows or hides its own content view.
 */
package cylerel.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import app.valredex.ContractDetailsHolder;

import control.Record;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionPresenter;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.persistent.CdSectionType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.WebAppUrlData;

import webapp.WebAppContentHolder;

import webdrv.WebAppType;

public class SsoWebAppSectionManager extends RestWebAppSectionPresenter {

   public static class HotNewsSectionSubscription extends RestWebAppSectionSubscription {
      public HotNewsSectionSubscription(CdSectionType sectionType, Record r) {
         // The second argument to super is fixed to true for every instance.
         super(sectionType, true, r);
      }

      @Override
      public RestWebAppSectionUrlLogic createUrlLogic(WebAppUrlData urlData) {
         // The subscription itself is passed as the UrlLogicParams of its URL logic.
         return new HotNewsCdSectionSubscription(urlData,  this);
      }

      @Override
      public String loggerName() {
         return "HotNewsWebAppSectionSubscription";
      }

      public class HotNewsCdSectionSubscription extends RestWebAppSectionUrlLogic {
         public HotNewsCdSectionSubscription(WebAppUrlData urlData, RestWebAppUrlLogic.UrlLogicParams param) {
            super(urlData, param);
         }

         @Override
         public String getSectionName() {
            return "CD";
         }

         @Override
         public boolean isRequired() {
            return true;
         }
      }

      @Override
      public void setContentVisible(boolean visible) {
         ContractDetailsActivity2 activity = (ContractDetailsActivity2)activity();
         if (activity != null) {
            BaseCdSectionWrapper hotWrap = activity.getSection(CdSectionType.byId("lasthot"));
            if (hotWrap != null) {
               BaseUIUtil.setVisible(hotWrap.view(), true);
            }
         }

         // uiHolder may be null, and the cast assumes it is a WebAppContentHolder.
         WebAppContentHolder cont = (WebAppContentHolder)uiHolder();
         if (cont != null) {
            // GONE rather than INVISIBLE means hidden content takes up no layout space.
            cont.contentView().setVisibility(visible ? View.VISIBLE: View.GONE);
         }
      }

   }

   public SsoWebAppSectionManager(CdSectionType sectionType, ViewGroup v, SectionSpecifier specifier, ContractDetailsHolder holder, int weight) {
      super(sectionType, v, specifier, holder, weight);
      // The header is hidden before initialize() runs, and initHeader below is empty, so no header
      // is built.
      setHeaderVisible(false);
      initialize();
   }

   @Override
   public void initHeader() {
   }

   @Override
   public WebAppType webAppType() {
      return WebAppType.RestApi_SSO;
   }

   @Override
   public HotNewsSectionSubscription createSubscription(CdSectionType sectionType, boolean isProduction, Record r) {
      return new HotNewsSectionSubscription(sectionType, r);
   }

   @Override
   public boolean isStandalone() {
      return true;
   }

   @Override
   public void onVisibilityChanged(boolean visible) {

   }

}
