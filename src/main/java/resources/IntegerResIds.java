package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the integer of that name.
 */
public abstract class IntegerResIds {
    public static final int expanded_row_chart_width_percent = R.integer.expanded_row_chart_width_percent;
}
