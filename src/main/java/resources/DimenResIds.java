/*
 * Dimension ids that become pixels only through Resources, for instance Int.resourcesDimension,
 * which rounds to whole pixels with getDimensionPixelSize. Text sizes read that way are pixels, so
 * passing one to TextView.setTextSize needs the pixel unit, because that method's default unit is
 * scaled pixels.
 */
package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the dimension of that name.
 */
public abstract class DimenResIds {
    public static final int BADGE_CORNER_RADIUS = R.dimen.BADGE_CORNER_RADIUS;
    public static final int CELL_PADDING_BOTTOM = R.dimen.CELL_PADDING_BOTTOM;
    public static final int CELL_PADDING_TOP = R.dimen.CELL_PADDING_TOP;
    public static final int FONT_SIZE = R.dimen.FONT_SIZE;
    public static final int H0 = R.dimen.H0;
    public static final int K0 = R.dimen.K0;
    public static final int L = R.dimen.L;
    /**
     * This is a dimension, unrelated to the colour ColorIds.Y0. The two share a name but live in
     * different R classes, R.dimen and R.color.
     */
    public static final int Y0 = R.dimen.Y0;
    public static final int algoFieldSize = R.dimen.algoFieldSize;
    public static final int buttonsPadding = R.dimen.buttonsPadding;
    public static final int chart_margin = R.dimen.chart_margin;
    public static final int expanded_row_chart_height = R.dimen.expanded_row_chart_height;
    public static final int extraPadding = R.dimen.extraPadding;
    public static final int extraSpacing = R.dimen.extraSpacing;
    public static final int itemWheelPaddingEnd = R.dimen.itemWheelPaddingEnd;
    public static final int itemWheelTextSize = R.dimen.itemWheelTextSize;
    public static final int j0 = R.dimen.j0;
    /**
     * k0 and K0 above are different resources, and only the case of the name tells them apart.
     */
    public static final int k0 = R.dimen.k0;
    public static final int label_padding = R.dimen.label_padding;
    public static final int label_spacing = R.dimen.label_spacing;
    public static final int label_text_padding = R.dimen.label_text_padding;
    public static final int list_indent = R.dimen.list_indent;
    public static final int o0 = R.dimen.o0;
    public static final int order_type_tab = R.dimen.order_type_tab;
    public static final int popupOffset = R.dimen.popupOffset;
    public static final int price_wheel_item_height = R.dimen.price_wheel_item_height;
    public static final int swipeDistanceRes = R.dimen.swipeDistanceRes;
    public static final int swipeVelocityRes = R.dimen.swipeVelocityRes;
    public static final int textSize = R.dimen.textSize;
    public static final int wheelEdgePadding = R.dimen.wheelEdgePadding;
    public static final int wheelSidePadding = R.dimen.wheelSidePadding;
    public static final int wheelTextPadding = R.dimen.wheelTextPadding;
    public static final int wheelTextSize = R.dimen.wheelTextSize;
}
