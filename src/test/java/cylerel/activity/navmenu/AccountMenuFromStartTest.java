/*
 * Drives the app from its main screen. It waits for the drawer header to read DU100001, then
 * clicks the header panel and looks up the account sheet by its fragment tag. It checks that the
 * sheet lists two rows and clicks the row mentioning DU100002. It then waits until both Control's
 * selected account and the header text show DU100002.
 */
package cylerel.activity.navmenu;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Control;
import cylerel.app.R;
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;

/**
 * From the start: demo has two accounts (stubs/server/data.txt); the navigation menu's header shows the selected one,
 * a tap on it opens the account sheet with both, and picking the other one switches the app's account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuFromStartTest extends FromStartServerTest {
    @Test
    public void accountSheetSwitchesTheAccount() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        // contentEquals compares the CharSequence from getText directly, so a styled text needs no
        // toString first.
        FromStart.waitFor("the header shows DU100001", () -> {
            TextView t = (TextView) FromStart.navMenuView(main, R.id.account_text);
            return "DU100001".contentEquals(t.getText());
        });
        FromStart.navMenuView(main, R.id.accountPanel).performClick();

        // The tag is the sheet class's full name; any other tag would keep this lookup null.
        Oe2AccountBottomSheetDialogFragment sheet = FromStart.waitFor("the account sheet", () ->
                (Oe2AccountBottomSheetDialogFragment) main.getSupportFragmentManager()
                        .findFragmentByTag("cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment"));
        // The lambda gives null until the sheet's root view is a ListView, and only then hands
        // back the list.
        ListView list = FromStart.waitFor("the accounts listed", () -> sheet.getView() instanceof ListView ? (ListView) sheet.getView() : null);
        assertEquals(2, list.getCount());
        // If several rows mention DU100002, the last such index is kept.
        int other = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains("DU100002")) {
                other = i;
            }
        }
        // No row view is passed; the row's position serves as both position and id.
        list.performItemClick(null, other, other);

        // The null check comes first because the selection can be null while the switch is under
        // way.
        FromStart.waitFor("DU100002 selected", () -> Control.instance().getSelectedAccount() != null
                && "DU100002".equals(Control.instance().getSelectedAccount().accountCode()));
        FromStart.waitFor("the header shows DU100002", () -> {
            TextView t = (TextView) FromStart.navMenuView(main, R.id.account_text);
            return "DU100002".contentEquals(t.getText());
        });
    }
}
