/*
 * Tests the close-currency warning sheet with no server. setUp prepares, in order, the platform, a
 * new PersistentConfig, the strings and a themed AppCompatActivity. Each test then opens the sheet
 * through BaseCloseCurrencyBottomSheetFragment and reads the activity Robolectric records as
 * started next. With the warning on, the close screen starts only on continue, carrying the
 * currency and origin; with the warning marked do-not-show-again, it carries the given cancel
 * time.
 */
package cylerel.activity.fxconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import currencies.AvailableCurrenciesDataManager;
import cylerel.activity.converter.CloseCurrenciesActivity;
import cylerel.app.R;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import dialogs.ClipboardUtils;
import strings.ResourceStrings;

/** Closing a currency balance: the warning sheet, its continue, and the "do not show again" shortcut. */
@RunWith(RobolectricTestRunner.class)
public class CloseCurrencyBottomSheetTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        // Cleared before initialize, so the config used here comes from this test's own initialize
        // call.
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        ResourceStrings.init(app);
        // The theme is set on both the application and the activity, so views inflated from either
        // context resolve AppTheme's attributes.
        app.setTheme(R.style.AppTheme);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void continueOnTheWarningHandsTheCurrencyToTheCloseScreen() {
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, "EUR", "clspcsh");
        // Fragment transactions are committed on the main looper; idling it runs the add, so
        // findFragmentByTag below finds the sheet.
        ShadowLooper.idleMainLooper();
        CloseCurrencyBottomSheetFragment sheet = (CloseCurrencyBottomSheetFragment)
                activity.getSupportFragmentManager().findFragmentByTag(BaseCloseCurrencyBottomSheetFragment.TAG);
        assertNotNull(sheet);
        // Nothing is started yet, so the start checked after the click can only come from
        // continue.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        sheet.requireView().findViewById(R.id.continue_button).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CloseCurrenciesActivity.class.getName(), started.getComponent().getClassName());
        // The currency goes into the intent as a one-item list, ["EUR"], and the origin "clspcsh"
        // is passed through unchanged.
        assertEquals(Collections.singletonList("EUR"), started.getStringArrayListExtra(CloseCurrenciesActivity.EXTRA_CURRENCIES));
        assertEquals("clspcsh", started.getStringExtra(CloseCurrenciesActivity.EXTRA_CLOSE_ORIGIN));
    }

    @Test
    public void warningBeforeTheCurrenciesLoadNamesNoBaseCurrency() {
        // no session, as after a logout: the available currencies, and with them the base currency, are not loaded
        AvailableCurrenciesDataManager.instance.clear();
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, "EUR", "clspcsh");
        ShadowLooper.idleMainLooper();
        CloseCurrencyBottomSheetFragment sheet = (CloseCurrencyBottomSheetFragment)
                activity.getSupportFragmentManager().findFragmentByTag(BaseCloseCurrencyBottomSheetFragment.TAG);

        TextView warning = sheet.requireView().findViewById(R.id.close_currency_warning);
        // With the currencies cleared, the expected warning is the resource formatted with the
        // currency alone.
        assertEquals(ResourceStrings.getString(R.string.CLOSE_CURRENCY_WARNING, "EUR"), warning.getText().toString());
    }

    @Test
    public void suppressedWarningStartsTheCloseWithTheCancelTime() {
        // Marks the warning's dialog id as do-not-show-again, so the open below skips the sheet.
        ClipboardUtils.setDoNotShowAgain(BaseCloseCurrencyBottomSheetFragment.WARNING_DIALOG_ID);

        // This overload takes the fragment manager, currency, origin and a cancel time in
        // milliseconds, here 90_000 (90 seconds), with null as its last argument.
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, activity.getSupportFragmentManager(),
                "GBP", "manual", 90_000L, null);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BaseCloseCurrencyBottomSheetFragment.TAG));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // The default of -1 tells a missing extra apart from the 90_000 that is expected.
        assertEquals(90_000L, started.getLongExtra(CloseCurrenciesActivity.EXTRA_CANCEL_TIME, -1));
    }
}
