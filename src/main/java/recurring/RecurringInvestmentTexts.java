package recurring;

import cylerel.app.R;
import cylerel.shared.recurringinvestment.RecurringInvestmentPlan;

import strings.ResourceStrings;

import util.StringUtils;

/** Texts of a recurring investment in the order lists. */
public final class RecurringInvestmentTexts {

    private RecurringInvestmentTexts() {
    }

    /** "Recurring investment", with the plan's frequency when it has one ("Recurring investment, Monthly"). */
    public static String getTitle(RecurringInvestmentPlan plan) {
        String frequency = plan != null && StringUtils.isNotEmpty(plan.getFrequency())
                ? RecurringInvestmentFormatter.formatFrequency(plan.getFrequency()) : null;
        return StringUtils.isEmpty(frequency) ? ResourceStrings.getString(R.string.RI_TITLE)
                : ResourceStrings.getString(R.string.RI_TITLE_WITH_FREQUENCY, frequency);
    }
}
