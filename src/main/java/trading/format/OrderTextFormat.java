/*
 * Builds display text for a trade. It formats the bid, ask and last prices, writes a one-line
 * contract description from the side code, name and suffixes, and formats the date.
 * formatDescription builds on describeContract, always passing false for the simulated flag, and
 * can append a liquidation marker.
 */
package trading.format;

import android.text.TextUtils;

import control.Control;
import control.OrderSide;

import dc.TradeDetails;

import util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;

import res.StringIds;

import strings.ResourceStrings;

import utils.DateFormats;
import utils.LogUtils;
import utils.NumberUtils;

public abstract class OrderTextFormat {

    /**
     * Returns null for values that LogUtils.isNullOrZeroOrMax rejects. The number of decimals
     * comes from the shortest decimal form of the double. For example, 12.5 gets scale 1 and one
     * decimal. 1.0E10 gets scale -9, which is negative, so it falls back to two decimals.
     */
    public static String formatNumber(Double number) {
        if (LogUtils.isNullOrZeroOrMax(number)) {
            return null;
        }

        BigDecimal bd = BigDecimal.valueOf(number);
        int decimals = bd.scale();
        decimals = decimals < 0 ? 2 : decimals;

        return NumberUtils.formatDecimals(number, decimals);
    }

    public static String formatBid(TradeDetails details) {
        return formatNumber(details.getBid());
    }



    public static String formatAsk(TradeDetails details) {
        return formatNumber(details.getAsk());
    }

    public static String formatLast(TradeDetails details) {
        return formatNumber(details.getLast());
    }

    public static CharSequence describeContract(TradeDetails details, boolean orderIsSimulated) {
        Character code = details.getSideCode();
        String text = details.getName();
        String dateText = details.getSuffix();
        String desc = details.getAltSuffix();

        // The simulated marker needs both the control's pin-required setting to be enabled and the
        // caller's flag.
        boolean isSimulated = Control.getInstance().pinRequired().isEnabled() && orderIsSimulated;

        // A null side code gives a null side, and the method then returns an empty description.
        OrderSide side = code != null ?
                OrderSide.fromCode(code) : null;

        if (side != null) {
            // The side's own description replaces the name when the name is empty or the side has
            // no alternate text.
            if (!StringUtils.isNotEmpty(text) || !side.hasAltText()) {
                text = side.getDescription();
            }
            if (isSimulated) {
                text += " (" + ResourceStrings.getString(StringIds.SIMULATED) + ")";
            }
            // The alternate suffix replaces the suffix only when it is non-empty and the side has
            // alternate text. An empty suffix becomes "", so the result ends in a single space,
            // for example "Buy ".
            if (StringUtils.isNotEmpty(desc) && side.hasAltText()) {
                dateText = desc;
            } else if (StringUtils.isEmpty(dateText)) {
                dateText = "";
            }
            return TextUtils.concat(text, " ", dateText);
        } else {
            return "";
        }
    }

    /** The trade's description line (describeContract), marked as a liquidation trade when it is one. */
    public static CharSequence formatDescription(TradeDetails details, boolean isLiquidation) {
        CharSequence text = describeContract(details, false);
        if (isLiquidation) {
            text = TextUtils.concat(text, " (", ResourceStrings.getString(cylerel.app.R.string.LIQUIDATION_TRADE_ABBREVATION), ")");
        }
        return text;
    }

    /**
     * Returns null when the trade has no date text.
     */
    public static String formatDate(TradeDetails details, Calendar cal) {
        String dateText = details.getDateText();
        if (StringUtils.isNotEmpty(dateText))
            return DateFormats.formatDate(dateText, cal);
        else
            return null;
    }

}
