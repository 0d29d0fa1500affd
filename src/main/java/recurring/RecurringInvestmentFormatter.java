package recurring;

import android.widget.ImageView;
import android.widget.TextView;

import cylerel.app.R;
import cylerel.shared.recurringinvestment.RecurringInvestmentPlan;

import impact.ui.ImpactOrderViewHolder;

import java.util.Locale;

import strings.ResourceStrings;

/**
 * Texts of a recurring investment row: its status (active while a next purchase is planned, else
 * ended), its description and its frequency.
 */
public final class RecurringInvestmentFormatter {

    private RecurringInvestmentFormatter() {
    }

    /** Active (neutral bubble) while a next purchase is planned, else ended. */
    public static void setStatus(TextView statusView, ImageView statusIcon, boolean hasNextDate) {
        ImpactOrderViewHolder.bindStatus(statusView, statusIcon, hasNextDate ? "Submitted" : "Inactive",
                ResourceStrings.getString(hasNextDate ? R.string.RECURRING_STATUS_ACTIVE : R.string.RECURRING_STATUS_ENDED));
    }

    /** The row's first line: the contract's description (the plan's schedule is on the second line). */
    public static CharSequence describe(RecurringInvestmentPlan plan, CharSequence description) {
        return description;
    }

    /** The frequency as shown: "WEEKLY" -> "Weekly", "BI_WEEKLY" -> "Bi weekly"; empty when unknown. */
    public static String formatFrequency(String frequency) {
        if (frequency == null || frequency.trim().isEmpty()) {
            return "";
        }
        String text = frequency.trim().replace('_', ' ').toLowerCase(Locale.getDefault());
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
