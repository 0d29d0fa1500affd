package cylerel.activity.fyi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.AccountSession;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.config.SettingsActivity;
import cylerel.app.R;
import fyidata.ActiveConfigCallback;
import fyidata.FyiConfiguration;

/**
 * From the start: drawer -> Notifications -> the gear -> the notification settings' MTA row opens the FYI settings,
 * which show the server's FYI types as switches; the one switched off is saved to the server when the screen closes
 * and shows off when the FYI settings open again.
 */
@RunWith(RobolectricTestRunner.class)
public class FyiSettingsFromStartTest extends FromStartServerTest {
    private static FyiSettingsActivity fyiSettings(SettingsActivity settings) throws Exception {
        Preference mta = settings.fragment().findPreference("MTA");
        FromStart.tap(settings, String.valueOf(mta.getTitle()));
        return FromStart.open(settings, FyiSettingsActivity.class);
    }

    /** The switch of the FYI type named so, once the server's configurations show. */
    private static SwitchCompat typeSwitch(Activity screen, String name) throws Exception {
        return FromStart.waitFor("the FYI type switch " + name, () -> {
            ViewGroup container = screen.findViewById(R.id.fyi_settings_container);
            for (int i = 0; container != null && i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof SwitchCompat && name.contentEquals(((SwitchCompat) container.getChildAt(i)).getText())) {
                    return (SwitchCompat) container.getChildAt(i);
                }
            }
            return null;
        });
    }

    @Test
    public void switchedOffTypeStaysOff() throws Exception {
        Activity main = FromStart.mainScreen();
        SettingsActivity settings = cylerel.activity.config.SettingsFromStartTest.notificationSettings(main);
        FyiSettingsActivity fyi = fyiSettings(settings);
        SwitchCompat trading = typeSwitch(fyi, "Trading");
        assertTrue("on as the server keeps it", trading.isChecked());
        assertTrue(typeSwitch(fyi, "Market").isChecked());

        trading.performClick();
        assertFalse(trading.isChecked());
        fyi.finish();
        FromStart.backToUnfinished();
        // the screen saves on close (on the app's executor): the server answers the switch off
        FromStart.waitFor("the server keeps Trading off", () -> {
            Boolean[] on = new Boolean[1];
            AccountSession.getInstance().requestActiveConfigurations(new ActiveConfigCallback() {
                @Override
                public void onConfigurations(int requestId, List configs) {
                    for (Object o : configs) {
                        if ("TR".equals(((FyiConfiguration) o).getType().getCode())) {
                            on[0] = ((FyiConfiguration) o).isOn();
                        }
                    }
                }

                @Override
                public void onError(String message) {
                }

                @Override
                public void onProgress(int stringRes) {
                }
            });
            FromStart.waitFor("the server's answer", () -> on[0] != null);
            return !on[0];
        });

        FyiSettingsActivity again = fyiSettings(settings);
        assertFalse("shown off when opened again", typeSwitch(again, "Trading").isChecked());
        assertTrue("the others stay on", typeSwitch(again, "Market").isChecked());
    }
}
