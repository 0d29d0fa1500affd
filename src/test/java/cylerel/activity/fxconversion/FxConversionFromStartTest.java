package cylerel.activity.fxconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.converter.CloseCurrenciesActivity;
import cylerel.activity.converter.ConverterActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigDialog;

/**
 * From the start: demo opens the portfolio, its menu's Convert button asks the server for the account's currencies
 * (35=cur) and shows the convert-or-close sheet, whose rows lead on to the converter and the close-balances screens
 * (those two screens are not part of the project: stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class FxConversionFromStartTest extends FromStartServerTest {
    private static ConvertOrCloseCurrencyBottomSheetFragment convertSheet(RootContainerActivity screen) throws Exception {
        FromStart.waitForText(screen, "AAPL");
        // the portfolio's menu as BaseActivity.onCreateDialog builds it for the title bar's icon
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        menu.findViewById(R.id.convertButton).performClick();
        return FromStart.waitFor("the convert-or-close sheet", () -> find(screen.getSupportFragmentManager()));
    }

    @Test
    public void closeBalancesNamesTheServersBaseCurrencyAndOpensTheCloseScreen() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        ConvertOrCloseCurrencyBottomSheetFragment sheet = convertSheet(screen);
        List<String> texts = FromStart.shownTexts(sheet.requireDialog());
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.CONVERT_CURRENCIES)));
        // stubs/server/data.txt: account DU100001 USD
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.CLOSE_BALANCES_DESCRIPTION, "USD")));
        FromStart.tapIn(sheet.requireView(), screen.getString(R.string.CLOSE_BALANCES));
        CloseCurrenciesActivity close = FromStart.open(screen, CloseCurrenciesActivity.class);
        assertEquals("clspcsh", close.getIntent().getStringExtra(CloseCurrenciesActivity.EXTRA_CLOSE_ORIGIN));
    }

    @Test
    public void convertRowOpensTheConverter() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        ConvertOrCloseCurrencyBottomSheetFragment sheet = convertSheet(screen);
        FromStart.tapIn(sheet.requireView(), screen.getString(R.string.CONVERT_CURRENCIES));
        ConverterActivity converter = FromStart.open(screen, ConverterActivity.class);
        // no position chosen: the converter starts with no currency
        assertEquals(null, converter.getIntent().getStringExtra(ConverterActivity.EXTRA_SYMBOL));
    }

    private static ConvertOrCloseCurrencyBottomSheetFragment find(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof ConvertOrCloseCurrencyBottomSheetFragment && f.getView() != null) {
                return (ConvertOrCloseCurrencyBottomSheetFragment) f;
            }
            ConvertOrCloseCurrencyBottomSheetFragment inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
