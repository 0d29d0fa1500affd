/*
 * Checks the URL that ContactUsUrlLogic builds from a WebAppRegistry entry. loadedUrl runs the
 * logic with params that capture the URL handed to loadWebApp, and the test compares that URL
 * before and after flags are applied to Control's pinRequired state. The After method clears the
 * registry and resets those flags.
 */
package contactus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import control.Control;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.web.WebAppUrlData;

import webdrv.RestWebAppType;
import webdrv.WebAppLoadData;
import webdrv.WebAppRegistry;

/** The contact us page is told where the app runs, which app it is and whether the account is a master. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsWebAppTest {

    private String loadedUrl() {
        // A one-slot array lets the anonymous callback write the result. It stays null if start
        // does not call loadWebApp before returning.
        final String[] loaded = new String[1];
        new ContactUsWebApp.ContactUsUrlLogic(new RestWebAppUrlLogic.UrlLogicParams() {
            @Override public Activity activity() { return null; }
            @Override public boolean onSsoRequestFailed(int code, String message) { return false; }
            @Override public boolean loadWebApp(WebAppLoadData data) {
                loaded[0] = data.getUrl();
                return true;
            }
        }).start();
        return loaded[0];
    }

    @After
    public void reset() {
        WebAppRegistry.clear();
        Control.getInstance().pinRequired().reset();
    }

    @Test
    public void urlCarriesContextAppTypeAndMasterFlag() {
        WebAppRegistry.put(RestWebAppType.CONTACT_US, new WebAppUrlData().url("https://web.example/contact").noSso(true));

        // With no flags applied, the query appended to the registered URL carries OPENWEB, PRO and
        // isMaster=0.
        assertEquals("https://web.example/contact?context=OPENWEB&ibkrType=PRO&isMaster=0", loadedUrl());

        // Applying isAppContext and isLite switches the context to APP and the type to LITE, while
        // isMaster stays 0.
        Control.getInstance().pinRequired().apply("isAppContext,isLite");
        assertEquals("https://web.example/contact?context=APP&ibkrType=LITE&isMaster=0", loadedUrl());
    }
}
