/*
 * A further table of colour ids beside ColorIds and ColorResIds, and no name here repeats one of
 * theirs, so callers import the class that declares it. The fields are resource ids, so a tint or
 * background needs the colour resolved through Resources or a Context, not the id itself.
 */
package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the colour of that name.
 */
public abstract class ColorIds2 {
    public static final int A = R.color.A;
    public static final int APP_ICON = R.color.APP_ICON;
    /**
     * This is its own resource, not a variant of APP_ICON. Resource qualifiers change the value
     * behind one id but never add an id, so code picks between these two.
     */
    public static final int APP_ICON_EARLY = R.color.APP_ICON_EARLY;
    public static final int E3 = R.color.E3;
    public static final int ICON_CONDITION = R.color.ICON_CONDITION;
    public static final int ICON_DATE_TIME = R.color.ICON_DATE_TIME;
    public static final int ICON_USER_METRICS = R.color.ICON_USER_METRICS;
    public static final int NOTIFICATION_ICON = R.color.NOTIFICATION_ICON;
    public static final int ROW_BACKGROUND = R.color.ROW_BACKGROUND;
    public static final int authIcon = R.color.authIcon;
    public static final int chevron = R.color.chevron;
    public static final int complianceIcon = R.color.complianceIcon;
    public static final int complianceIconTinted = R.color.complianceIconTinted;
    public static final int dayIcon = R.color.dayIcon;
    public static final int default_account_checked = R.color.default_account_checked;
    public static final int default_account_unchecked = R.color.default_account_unchecked;
    public static final int gear_icon = R.color.gear_icon;
    public static final int gtcIcon = R.color.gtcIcon;
    public static final int gtdIcon = R.color.gtdIcon;
    public static final int h3 = R.color.h3;
    public static final int inlineIcon = R.color.inlineIcon;
    public static final int iocIcon = R.color.iocIcon;
    public static final int itemWheelHighlight = R.color.itemWheelHighlight;
    public static final int maintenance_icon = R.color.maintenance_icon;
    /**
     * This is a separate id from authIcon above; changing one colour leaves the other as it was.
     */
    public static final int newAuthIcon = R.color.newAuthIcon;
    public static final int p3 = R.color.p3;
    public static final int selectedBackground = R.color.selectedBackground;
    public static final int t3 = R.color.t3;
    public static final int upgrade_message_icon = R.color.upgrade_message_icon;
    public static final int wheelBackground = R.color.wheelBackground;
    /**
     * This differs from itemWheelHighlight above; both are separate ids with their own values.
     */
    public static final int wheelHighlight = R.color.wheelHighlight;
}
