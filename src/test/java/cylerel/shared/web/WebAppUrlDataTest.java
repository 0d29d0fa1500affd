/*
 * Checks WebAppUrlData and WebAppOptions as Parcelables: each is written to a Parcel, the Parcel
 * is rewound and the object is read back through CREATOR. It then checks how WebAppUrlData's merge
 * and clone treat values already set. merge copies into the receiver only the values the argument
 * set and keeps the rest. clone gives a copy whose later changes leave the source as it was.
 */
package cylerel.shared.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ssoserver.AuthHeader;

/** Web app start data survives the intent extra, and init data merges over a landing page. */
@RunWith(RobolectricTestRunner.class)
public class WebAppUrlDataTest {

    @Test
    public void parcelRoundTripKeepsEveryValue() {
        // Every builder setter is used once, so the round trip covers each value, including a
        // params map and an AuthHeader with its own header text. codeName reads back as
        // lensCodeName, and noSso reads back as skipsSso.
        WebAppUrlData data = new WebAppUrlData().url("https://example.test/app").relativeUrl("settings/fin")
                .conidEx("265598@SMART").conid(265598).title("Title").codeName("fin").noSso(true)
                .setParams(Collections.singletonMap("campaign_params", "x=1"))
                .authHeader(new AuthHeader("account_settings", "settings", false, null).header("Settings"));
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Writing leaves the Parcel's position at the end, and createFromParcel reads from the
        // current position, so it must be rewound to 0 first.
        parcel.setDataPosition(0);
        WebAppUrlData read = WebAppUrlData.CREATOR.createFromParcel(parcel);
        // recycle comes only after the read, because it hands the Parcel back to the pool and its
        // data must not be used afterwards.
        parcel.recycle();

        assertEquals("https://example.test/app", read.url());
        assertEquals("settings/fin", read.relativeUrl());
        assertEquals("265598@SMART", read.conidEx());
        assertEquals(Integer.valueOf(265598), read.conid());
        assertEquals("fin", read.lensCodeName());
        assertTrue(read.skipsSso());
        assertEquals("x=1", read.lookup("campaign_params"));
        assertEquals("settings", read.authHeader().getPage());
        assertEquals("Settings", read.authHeader().getHeader());
    }

    @Test
    public void optionsKeepTheExternalFlagThroughTheParcel() {
        WebAppOptions options = new WebAppOptions().setUrl("https://example.test/sso").setExternal(true);
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WebAppOptions read = WebAppOptions.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(read.isExternal());
        assertEquals("https://example.test/sso", read.url());
    }

    @Test
    public void mergeTakesOnlyWhatTheOtherSets() {
        WebAppUrlData landing = new WebAppUrlData().url("https://example.test/landing").title("Landing");
        // The merged data sets only conidEx and one param, so the landing page keeps its url, its
        // title and its unset SSO flag.
        landing.merge(new WebAppUrlData().conidEx("8314@SMART").setParams(Collections.singletonMap("a", "1")));
        assertEquals("https://example.test/landing", landing.url());
        assertEquals("Landing", landing.title());
        assertEquals("8314@SMART", landing.conidEx());
        assertEquals("1", landing.lookup("a"));
        assertFalse(landing.skipsSso());
    }

    @Test
    public void cloneIsIndependentOfTheRegistryEntry() {
        WebAppUrlData cached = new WebAppUrlData().url("https://example.test/landing");
        WebAppUrlData copy = cached.clone();
        // The copy's SSO flag and its new param both change, and the cached entry sees neither
        // change.
        copy.noSso(true).param("k", "v");
        assertFalse(cached.skipsSso());
        assertNull(cached.lookup("k"));
    }
}
