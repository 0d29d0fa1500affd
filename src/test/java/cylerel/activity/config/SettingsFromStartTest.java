package cylerel.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.login.FromStart;
import cylerel.activity.account.AccountActivity;
import cylerel.activity.fyi.NotificationActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.app.R;
import cylerel.shared.activity.config.SettingScreen;
import cylerel.shared.persistent.PersistentConfig;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;

/**
 * From the start: the notification screen's gear opens the notification settings (the settings screen the app
 * opens); the trade beep switch changed there is saved, the app reads it, and it shows so when the settings open again.
 * The drawer's account area opens the settings' screens too, and a switch changed on one takes effect; the language
 * picked from its row's list is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        // the config singleton outlives a test's application: it is made on this one's preferences (which the settings
        // screen reads) and gets the defaults stored as at the app's start (TwsPlatform.initializeApp)
        PersistentConfig.instance = null;
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        PersistentConfig.instance.migrateConfig();
        // trader's sessions offer privacy mode among the security settings
        server = FromStart.server("features trader DB_PRIVACY_MODE_FLAG");
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        PersistentConfig.instance.setBeepFortrade(true);
        PersistentConfig.instance.setEmail(null);
        PersistentConfig.instance.setPrivacyMode(false);
        PersistentConfig.instance.setSaveUsername(true);
        PersistentConfig.instance.setLanguage(null);
    }

    /** Drawer -> Notifications -> the gear -> the notification settings. */
    public static SettingsActivity notificationSettings(Activity main) throws Exception {
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        return gearSettings(FromStart.open(main, NotificationActivity.class));
    }

    /** The notification screen's gear -> the notification settings, their rows built. */
    private static SettingsActivity gearSettings(NotificationActivity notifications) throws Exception {
        View gear = FromStart.waitFor("the notification screen's gear", () -> notifications.findViewById(R.id.configure));
        gear.performClick();
        SettingsActivity settings = FromStart.open(notifications, SettingsActivity.class);
        FromStart.waitFor("the settings rows", () -> settings.fragment().getPreferenceScreen() != null
                && settings.fragment().getPreferenceScreen().getPreferenceCount() > 0);
        return settings;
    }

    @Test
    public void tradeBeepSwitchIsSavedAndShownAgain() throws Exception {
        Activity main = FromStart.mainScreen();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        NotificationActivity notifications = FromStart.open(main, NotificationActivity.class);
        SettingsActivity settings = gearSettings(notifications);
        TwoStatePreference beep = settings.fragment().findPreference("BEEP_FORTRADE");
        assertNotNull("the notification settings have the trade beep switch", beep);
        assertTrue("the beep is on at first", beep.isChecked());

        // the settings list laid out whole (the test's window is small)
        View list = settings.fragment().getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        FromStart.tap(settings, String.valueOf(beep.getTitle()));
        FromStart.waitFor("the beep switched off", () -> !beep.isChecked());
        assertFalse("the app's trade alert reads the setting", PersistentConfig.instance.isBeepFortrade());
        assertFalse("saved where a restarted app reads it",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("BEEP_FORTRADE", true));

        settings.finish();
        FromStart.backToUnfinished();
        SettingsActivity again = gearSettings(notifications);
        TwoStatePreference shown = again.fragment().findPreference("BEEP_FORTRADE");
        assertFalse("shown off when opened again", shown.isChecked());
    }

    /** The e-mail row opens its dialog; the address typed and confirmed is kept as the app's e-mail setting. */
    @Test
    public void emailTypedInItsDialogIsKept() throws Exception {
        Activity main = FromStart.mainScreen();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        SettingsActivity settings = gearSettings(FromStart.open(main, NotificationActivity.class));
        EditTextPreference email = settings.fragment().findPreference("EMAIL");
        FromStart.tap(settings, String.valueOf(email.getTitle()));
        AlertDialog dialog = FromStart.waitFor("the e-mail dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("demo@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.waitFor("the e-mail kept", () -> "demo@example.com".equals(PersistentConfig.instance.getEmail()));
        FromStart.waitForText(settings, "demo@example.com");
    }

    /**
     * Drawer -> the account area -> the settings -> Security: privacy mode switched on there masks the account in the
     * drawer of the screen opened next.
     */
    @Test
    public void securityPrivacyModeSwitchMasksTheDrawersAccount() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.tap(FromStart.navMenuView(main, R.id.account_click_area));
        AccountActivity account = FromStart.open(main, AccountActivity.class);
        FromStart.tap(account, SettingScreen.SECURITY.captionForScreen());
        SettingsActivity security = FromStart.open(account, SettingsActivity.class);
        TwoStatePreference privacy = FromStart.waitFor("the privacy mode switch", () -> security.fragment().findPreference("PRIVACY_MODE"));
        View list = security.fragment().getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        FromStart.tap(security, String.valueOf(privacy.getTitle()));
        FromStart.waitFor("privacy mode switched on", privacy::isChecked);

        security.finish();
        account.finish();
        FromStart.backToUnfinished();
        // a screen opened next reads the setting: its drawer masks the account
        Activity orders = FromStart.ordersAndTrades(main, 0);
        FromStart.waitFor("the drawer masks the account", () ->
                "****".contentEquals(((android.widget.TextView) FromStart.navMenuView(orders, R.id.account_text)).getText()));
    }

    /** Drawer -> the account area -> Language and region: the language row lists the app's languages; the one picked is kept. */
    @Test
    public void languagePickedFromItsListIsKept() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.tap(FromStart.navMenuView(main, R.id.account_click_area));
        AccountActivity account = FromStart.open(main, AccountActivity.class);
        FromStart.tap(account, SettingScreen.LOCALIZATION.captionForScreen());
        SettingsActivity localization = FromStart.open(account, SettingsActivity.class);
        ListPreference language = FromStart.waitFor("the language row", () -> localization.fragment().findPreference("LANGUAGE"));
        FromStart.tap(localization, String.valueOf(language.getTitle()));
        AlertDialog list = FromStart.waitFor("the list of languages", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
        assertTrue(FromStart.shownTexts(list).containsAll(Arrays.asList("Automatic", "English", "Deutsch", "Français")));
        View german = FromStart.find(list.getListView(), v -> v instanceof TextView && v.isShown() && "Deutsch".contentEquals(((TextView) v).getText()));
        list.getListView().performItemClick(german, list.getListView().getPositionForView(german), 0);
        FromStart.waitFor("the change confirmed", () -> ShadowDialog.getLatestDialog() != list && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("de", PersistentConfig.instance.getLanguage());
        FromStart.waitForText(localization, "Deutsch");
    }

    /** Drawer -> the account area -> Security: save user name switched off, the next login screen's user name is empty. */
    @Test
    public void securitySaveUserNameOffEmptiesTheNextLoginsUserName() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.tap(FromStart.navMenuView(main, R.id.account_click_area));
        AccountActivity account = FromStart.open(main, AccountActivity.class);
        FromStart.tap(account, SettingScreen.SECURITY.captionForScreen());
        SettingsActivity security = FromStart.open(account, SettingsActivity.class);
        TwoStatePreference save = FromStart.waitFor("the save user name switch", () -> security.fragment().findPreference("SAVE_USERNAME"));
        assertTrue("on at first", save.isChecked());
        FromStart.tap(security, String.valueOf(save.getTitle()));
        FromStart.waitFor("save user name switched off", () -> !save.isChecked());

        FromStart.stop(server);
        server = FromStart.server();
        Activity login = FromStart.loginScreen();
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}
