package cylerel.shared.ui.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import control.PriceRules;

/** The price wheel's steps and typed values (PriceCalculator). */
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
}
