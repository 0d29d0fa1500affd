/*
 * Status values that carry a display text, each constant built once at class initialization from a
 * resource string, plus a check for whether recovery is needed.
 */
package cylerel.ibkey;

import validation.AmountValidation;

import strings.ResourceStrings;

import res.StringIds;

import api.ApiHolder;

public class IbKeyStatus implements AmountValidation {
    public String text;

    public IbKeyStatus(String text) {
        this.text = text;
    }

    /**
     * EMPTY has no text, so getText returns null for it.
     */
    public static final IbKeyStatus EMPTY = new IbKeyStatus(null);
    /**
     * Each text is looked up once, when the class initializes, and then kept.
     */
    public static final IbKeyStatus PRIMARY = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_PRIMARY));
    public static final IbKeyStatus SECONDARY = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_SECONDARY));
    public static final IbKeyStatus TERTIARY = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_TERTIARY));
    public static final IbKeyStatus QUATERNARY = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_QUATERNARY));

    public static final IbKeyStatus ERROR = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_ERROR));
    public static final IbKeyStatus WARNING = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_WARNING));
    public static final IbKeyStatus INFO = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_INFO));
    public static final IbKeyStatus NOTICE = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_NOTICE));
    public static final IbKeyStatus HINT = new IbKeyStatus(ResourceStrings.getString(StringIds.IBKEY_STATUS_HINT));

    @Override
    public String getText() {
        return text;
    }

    /** The key service knows keys for the user (enabled) but none is activated on this device. */
    public static boolean isRecoveryNeeded(boolean activated) {
        // Example: not activated and enabled gives true; activated gives false whatever isEnabled
        // returns.
        return !activated && ApiHolder.isEnabled();
    }
}
