package cylerel.shared.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import app.contract.SecType;

import control.Control;
import control.ControlFlags;
import control.Record;

import res.StringIds;

import strings.ResourceStrings;

import localization.ContractStrings;

import util.StringUtils;

import utils.FeaturesHelper;
import utils.LogUtils;

/**
 * Utility class, providing util functionality for the TWS apps and specific
 * functionality for the TWS Android app.
 *
 */
public abstract class TwsUiUtils {

    /**
     *
     *  Outside the demo mode features are always enabled, in the demo mode it depends
     *  on the feature settings and the order cache.
     *
     * @return true when the feature is enabled.
     * false otherwise.
     */
    public static boolean isFeatureEnabled() {
        // In demo mode a feature needs both the demo feature flag on and an unrestricted order
        // cache; outside demo mode it is always on.
        if (Control.isDemoMode()) {
            return FeaturesHelper.instance().isDemoFeatureEnabled() && !Control.getInstance().getOrderCache().isRestricted();
        }
        return true;
    }

    /**
     * @see #isLegacyModeEnabled()
     */
    public static boolean isLegacyMode() {
        return !Control.isDemoMode();
    }

    /**
     * <p>
     * Return formatted currency data.
     * @param amount formatted amount.
     * @param currencySymbol symbol for the currency.
     * @return the amount with the currency. USD is shown with a leading $ sign.
     */
    public static String formatAmountWithCurrency(String amount, final String currencySymbol) {
        if (StringUtils.isNotEmpty(amount) && StringUtils.isNotEmpty(currencySymbol)) {

            // use $ symbol for USD. Values with a sign start with the sign first, then with $
            if (!"USD".equals(currencySymbol) && !"$".equals(currencySymbol)) {
                amount += " " + currencySymbol;
            } else {
                // amount is non-empty here, so charAt(0) exists. A leading sign stays in front:
                // "-12.50" with "USD" gives "-$12.50", while "12.50" with "EUR" gives "12.50 EUR".
                char c = amount.charAt(0);
                if (c == '+' || c == '-')
                    amount = c + "$" + amount.substring(1);
                else
                    amount = "$" + amount;
            }

        }

        // A null amount returns an empty string. A null or empty currency returns the amount
        // unchanged.
        return StringUtils.emptyIfNull(amount);
    }


    /**
     * Legacy mode is when the app operates outside the demo mode.
     *
     * @return true is legacy mode is activated.
     */
    public static boolean isLegacyModeEnabled() {
        if (Control.isDemoMode()) return false;
        return true;
    }

    /**
     * Return positive feedback if current record
     * match eligibility for showing Risk disclosure form
     *
     * @param record the current record
     * @return eligibility for showing Risk disclosure
     */
    public static boolean isEligibleForRecord(Record record) {
        // A null record is never eligible.
        return record != null && isEligibleForDisclaimer(
                record.getChartOnly(),
                record.getExchange(),
                record.getSecType(),
                record.getCurrency(),
                record.getTriggerPrice(),
                record.getLocalSymbol(),
                record.getContract().isCombo());
    }

    /**
     *
     * Returns true if record is eligible for showing Risk disclosure form.
     * <p>
     * The following conditions must all be met:
     * -  Exchange is set
     * -  Security type is not FOREX
     * -  Security type is not INDEX
     * -  Exchange is not "SMART"
     * -  Not a combo
     * -  Trigger price is empty
     * <p>
     * and then at least one of these:
     * -  pin is enabled
     * -  LocalSymbol is set
     * -  ChartOnly is false
     * -  Currency is set and not USD
     *
     * @param chartOnly     the given chartOnly value [can be null]
     * @param exchangeStr   the given exchange value [can be null / empty].
     * @param securityType  the given security type value [can be null]
     * @param currency      the given currency [can be null]
     * @param trTriggerPrice the given trading trTriggerPrice [can be null]
     * @param localSymbol   the given local symbol [can be null]
     * @param isCombo       true [is combo]. false otherwise
     * @return eligibility for showing Risk disclosure
     */
    public static boolean isEligibleForDisclaimer(Boolean chartOnly, String exchangeStr, String securityType,
                                                  String currency, String trTriggerPrice, String localSymbol, boolean isCombo) {
        // The constants are on the left of equals, so a null securityType does not throw and
        // passes the FOREX and INDEX checks.
        if (StringUtils.isNotEmpty(exchangeStr) &&
                !SecType.FOREX.getCode().equals(securityType) &&
                !SecType.INDEX.getCode().equals(securityType) &&
                !"SMART".equals(exchangeStr) &&
                !isCombo && StringUtils.isEmpty(trTriggerPrice)) {
            return Control.getInstance().pinRequired().isEnabled() ||
                    StringUtils.isNotEmpty(localSymbol) ||
                    !LogUtils.boolOrDefault(chartOnly, true) ||
                    (currency != null && !"USD".equals(currency));
        }
        return false;
    }

    /**
     * Build a String with two parts:<br>
     * 1. the first part is displayed big<br>
     * 2. second part is displayed small<br>
     * <br>
     * If no empty gap between the parts needed just put the empty String ("") as one of the arguments
     *
     * @return the String with small&big parts
     */
    public static CharSequence buildSizedTwoPartText(Context context, CharSequence part1, CharSequence part2) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(LogUtils.nullToEmpty(part1));
        ssb.append(" ").append(LogUtils.nullToEmpty(part2));
        // part2 is shown at 70% of the normal size with large text, otherwise at 50%.
        float sizeValue = ControlFlags.isLargeText() ? 0.7f : .5f;
        // The span starts at the end of part1, so it shrinks the separating space and part2. For
        // part1 "12" and part2 "USD" the text is "12 USD" and the span covers 2..6.
        ssb.setSpan(new RelativeSizeSpan(sizeValue), LogUtils.nullToEmpty(part1).length(), ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Retrieve brand specific mobile platform name
     *
     * @return String containing the mobile TWS name.
     */
    public static String getMobileTwsName() {
        if (!Control.isDemoMode()) {
            // Outside demo mode both placeholders go through the formatted resource string. Demo
            // mode resolves only the mobileTws placeholder.
            return ResourceStrings.formatString(StringIds.MOBILE_TWS_NAME,
                    "${mobileTws}", "${companyName}");

        }
        return ContractStrings.resolve("${mobileTws}");
    }

    /**
     * An order shown with a label before its type (BaseUIUtil.getOrderLabel): one the server marks
     * special, or one held at an external position holder.
     */
    public static boolean isSpecialOrder(boolean special, String exchange, String secType, String currency,
                                         boolean externalPosition, String listingExchange, String secTypeCode) {
        return special || externalPosition;
    }

    /** A description followed by its label in smaller text, as HTML (for BaseUIUtil.fromHtml). */
    public static String formatDescription(Context context, String description, CharSequence label) {
        String text = android.text.TextUtils.htmlEncode(description != null ? description : "");
        if (label == null || label.length() == 0) {
            return text;
        }
        return text + " <small>" + android.text.TextUtils.htmlEncode(label.toString()) + "</small>";
    }

    /**
     * Whether a trade's symbol is shown with its description (expiry, strike, the bond's name):
     * when asked for (extended) and the contract is a derivative or a bond, or has an expiry.
     */
    public static boolean useExtendedSymbol(Boolean extended, String exchange, String secTypeCode, String currency,
                                            Character side, String expiry, String secTypeKey) {
        if (!Boolean.TRUE.equals(extended)) {
            return false;
        }
        SecType type = SecType.fromCode(secTypeCode != null ? secTypeCode : secTypeKey);
        return StringUtils.isNotEmpty(expiry) || SecType.isDerivative(type) || type == SecType.BOND;
    }
}
