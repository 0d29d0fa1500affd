/*
 * Checks how the rest web app url logic turns a registry entry for an app type into the url it
 * loads, or into a reported error. Each test puts an entry in the registry, starts a logic object
 * with a recording Params, and then reads what Params captured. The registry is cleared after each
 * test.
 */
package cylerel.activity.webdrv.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;
import webdrv.WebAppLoadData;
import webdrv.WebAppRegistry;

/** A typed rest web app loads its known landing page with the screen's own data merged in. */
@RunWith(RobolectricTestRunner.class)
public class RestWebAppTypedUrlLogicTest {

    /** What the url logic hands to its subscription. */
    static class Params implements RestWebAppUrlLogic.UrlLogicParams {
        /**
         * Stays null unless loadWebApp is called, and the bad-url test relies on that.
         */
        String loaded;
        Integer errorCode;

        @Override public Activity activity() { return null; }

        /**
         * Null means no failure was reported, so a set value is the only sign of an error.
         */
        @Override public boolean onSsoRequestFailed(int code, String message) {
            errorCode = code;
            return true;
        }

        @Override public boolean loadWebApp(WebAppLoadData data) {
            loaded = data.getUrl();
            return true;
        }
    }

    @After
    public void clearRegistry() {
        // WebAppRegistry is static, so without this one test's entries would still be there in the
        // next test.
        WebAppRegistry.clear();
    }

    @Test
    public void landingPageWithScreenPageAndExtendedParams() {
        WebAppRegistry.put(RestWebAppType.MARKETS, new WebAppUrlData().url("https://web.example/markets"));
        Params params = new Params();
        // The anonymous subclass overrides skipsSso and usesExtendedParams to return true, and the
        // screen data adds the relative url movers and conid 8314.
        RestWebAppInitDataLogic logic = new RestWebAppInitDataLogic(params, RestWebAppType.MARKETS,
                new WebAppUrlData().relativeUrl("movers").conid(8314)) {
            @Override public boolean skipsSso() { return true; }
            @Override public boolean usesExtendedParams() { return true; }
        };
        logic.start();

        assertNull(params.errorCode);
        assertEquals("https://web.example/markets/movers?conid=8314&lang=" + java.util.Locale.getDefault().getLanguage(), params.loaded);
        // the registry keeps the landing page as the links manager gave it
        assertNull(WebAppRegistry.get(RestWebAppType.MARKETS).urlData().relativeUrl());
    }

    @Test
    public void landingPageWithoutUrlIsReportedAsBadUrl() {
        // The entry has noSso set but no url.
        WebAppRegistry.put(RestWebAppType.NEWS, new WebAppUrlData().noSso(true));
        Params params = new Params();
        new RestWebAppTypedUrlLogic(params, RestWebAppType.NEWS).start();

        assertNull(params.loaded);
        // The missing url reaches Params through onSsoRequestFailed with code 400, and nothing is
        // loaded.
        assertEquals(Integer.valueOf(400), params.errorCode);
    }
}
