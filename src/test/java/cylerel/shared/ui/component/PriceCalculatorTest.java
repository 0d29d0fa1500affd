package cylerel.shared.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import control.PriceRules;

/** The price wheel's steps and typed values (PriceCalculator), and the step the ticket opens it with. */
@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {

    @Test
    public void stepsAreExactDecimalSteps() {
        PriceRules rules = PriceRules.getDefault();
        assertEquals(0.2, PriceCalculator.subtractPrice(0.3, rules, 0.1).getPrice(), 0.0);
        assertEquals(0.3, PriceCalculator.addPrice(0.1, rules, 0.2).getPrice(), 0.0);
    }

    @Test
    public void stepBelowZeroStopsAtZeroUnlessRulesAllowNegative() {
        assertEquals(0.0, PriceCalculator.subtractPrice(0.05, PriceRules.getDefault(), 0.1).getPrice(), 0.0);

        PriceRules spread = PriceRules.copyOf(PriceRules.getDefault());
        spread.setAllowNegative(true);
        assertEquals(-0.05, PriceCalculator.subtractPrice(0.05, spread, 0.1).getPrice(), 1e-12);
    }

    @Test
    public void blankTypedPriceIsZeroUnlessMarkersAreAsked() {
        PriceRules rules = PriceRules.copyOf(PriceRules.getDefault());
        rules.setAllowZero(true);
        assertEquals(0.0, PriceCalculator.parsePrice("", false, false, false, rules).getPrice(), 0.0);
        assertEquals(PriceRules.BLANK, PriceCalculator.parsePrice("", false, true, false, rules).getPrice(), 0.0);
        assertEquals(PriceRules.EMPTY, PriceCalculator.parsePrice("", false, true, true, rules).getPrice(), 0.0);
        assertEquals(12.5, PriceCalculator.parsePrice(" 12.5", false, false, false, rules).getPrice(), 0.0);
    }

    /** The wheel's step as the ticket's limit row opens it (RulesOrderParamItem.showPicker): the tick at the price. */
    @Test
    public void wheelStepIsTheTickAtThePriceEvenWithoutAPriceAndItsPricesAreOnTheGrid() {
        orders.OrderRulesResponse rules = new orders.OrderRulesResponse("{\"priceRules\":\"0:0.01;1000:0.05\"}");
        assertEquals(0.01, rules.priceRules().incrementFor(cylerel.shared.activity.orders.OrderUtils.getPriceValue(189.45, rules)).getPrice(), 0.0);
        assertEquals(0.05, rules.priceRules().incrementFor(cylerel.shared.activity.orders.OrderUtils.getPriceValue(1500.0, rules)).getPrice(), 0.0);
        // a contract with no quote yet: no price to open at
        assertEquals(0.01, rules.priceRules().incrementFor(cylerel.shared.activity.orders.OrderUtils.getPriceValue(null, rules)).getPrice(), 0.0);
        // the price picked on the wheel (ticks times the step) is on the grid
        assertEquals(189.64, dalvarel.RecordWheelDialog.calculateValue(18964.0, 0.01, rules.priceRules()), 0.0);
    }

    /** A plain price wheel (the editors' own wheel) shows its prices in its panel, a step apart. */
    @Test
    public void plainPriceWheelShowsItsPricesInItsPanel() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout panel = new android.widget.FrameLayout(activity);
        activity.setContentView(panel);
        new PriceWheel(panel, 0.01).setValue(150.25);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        WheelView wheel = (WheelView) panel.getChildAt(0);
        assertTrue(wheel != null && wheel.isShown());
        java.util.List<String> prices = new java.util.ArrayList<>();
        for (int i = 0; i < wheel.getContentLayout().getChildCount(); i++) {
            prices.add(((android.widget.TextView) wheel.getContentLayout().getChildAt(i)).getText().toString());
        }
        assertTrue(prices.toString(), prices.contains("150.25") && prices.contains("150.26") && prices.contains("150.24"));
    }
}
