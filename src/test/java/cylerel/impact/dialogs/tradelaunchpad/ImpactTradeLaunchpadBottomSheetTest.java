package cylerel.impact.dialogs.tradelaunchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import account.AccountUpdates;
import app.login.AccountSubscriptionKeys;
import app.selbenex.ImpactTradeLaunchpadSubscription;
import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import messages.AccountMessage;

/** The launchpad sheet hosts its subscription while shown, and shows the funds the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class ImpactTradeLaunchpadBottomSheetTest {

    public static class HostActivity extends BaseActivity<BaseSubscription> {
        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            setContentView(new FrameLayout(this));
        }
    }

    private static AccountMessage message(String... fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(f).append('\u0001');
        }
        return new AccountMessage(b.toString());
    }

    @After
    public void tearDown() {
        AccountUpdates.Dispatcher.reset();
    }

    @Test
    public void sheetSubscribesWhileShownAndShowsFunds() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ImpactTradeLaunchpadBottomSheet sheet = ImpactTradeLaunchpadBottomSheet.newInstance();
        sheet.show(activity.getSupportFragmentManager(), "trade_launchpad");
        ShadowLooper.idleMainLooper();

        BaseSubscription sub = AccountSubscriptionKeys.find(ImpactTradeLaunchpadBottomSheet.SUBSCRIPTION_KEY);
        assertTrue(sub instanceof ImpactTradeLaunchpadSubscription);
        assertTrue(sub.isSubscribed());

        TextView funds = (TextView) ((ViewGroup) sheet.getView()).getChildAt(3);
        assertEquals("", funds.getText().toString());

        // the server pushes the account's available funds (35=AU, KEY=FUNDS)
        AccountUpdates.Dispatcher.COMMAND.onMessage(message("35=AU", "1=DU100001", "6064=FUNDS", "6138=1250.00", "15=USD"));
        ShadowLooper.idleMainLooper();
        assertEquals("1250.00 USD", funds.getText().toString());

        // a non-numeric value does not touch the sheet
        AccountUpdates.Dispatcher.COMMAND.onMessage(message("35=AU", "1=DU100001", "6064=FUNDS", "6138=n/a", "15=USD"));
        assertEquals("1250.00 USD", funds.getText().toString());

        sheet.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(sub.isDestroyed());
        assertNull(AccountSubscriptionKeys.find(ImpactTradeLaunchpadBottomSheet.SUBSCRIPTION_KEY));
    }
}
