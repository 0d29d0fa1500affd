/*
 * Static helpers for the order ticket and order list: they turn order rules (price and quantity
 * rules, currency, limits) into display text, parse and validate entered values, pick reference
 * prices from quotes, resolve accounts and mask log data. Quantity conversion runs through
 * computeQuantity, which formatQuantityWithRounding and roundQuantity build on, with
 * Double.MAX_VALUE as the shared "cannot compute" marker. Cost reports pass through callbacks:
 * requestCostReport finds or fetches a service link, publishCostReportJson Base64-encodes the
 * JSON, and every failure ends in failCostReport. sensitiveJsonKeys and quantityFormat are shared
 * statics.
 */
package cylerel.shared.activity.orders;

import android.util.Base64;
import android.util.Base64OutputStream;

import account.Account;

import app.contract.SecType;

import control.Control;
import control.LinksManager;
import control.OrderPriceUtils;
import control.PriceRules;
import control.Record;

import cylerel.shared.app.TradeAccountManager;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.NumericInput;
import cylerel.shared.util.BaseUIUtil;

import utils.JsonUtils;

import links.LinkItem;
import links.LinksCallback;

import orderlist.LiveOrderRow;

import orders.AlgoConfig;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderSpec;
import orders.OrderStatuses;
import cylerel.shared.persistent.OrderStatusRules;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.TimeInForce;

import portfolio.PortfolioPositionUtils;

import res.StringIds;

import app.orders.OrderRow;

import streams.StreamCopier;

import strings.ResourceStrings;

import util.StringUtils;

import utils.ArrayUtils;
import utils.FeatureFlag;
import features.FeatureFlags;
import utils.LogUtils;
import utils.NumberTextUtils;
import utils.NumberUtils;
import utils.BackPressResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderUtils {

    public static String formatBuyingPower(String text, String label) {
        // The summary's own text when it has one, else the plain buying power label.
        return StringUtils.isNullOrEmpty(text) ? label : text;
    }

    /**
     * Updated displayed string representation of the supplied {@code value} according to the supplied {@code rules}.
     *
     * @param value the value of interest
     * @param rules the rules to apply
     * @return the string representation of the supplied value updated according
     * to the supplied {@code rules}
     */
    public static String formatValue(Double value, PriceRules rules, String currency) {
        // No currency prefix here, and no space is requested, so the result is the bare formatted
        // number.
        return formatAmount(value, rules, currency, false);
    }

    public static boolean isNumeric(String strNum) {
        // Both checks must pass: the input must be accepted as position input, and its cleaned
        // text must parse as a number.
        return PortfolioPositionUtils.isValidInput(strNum)
                && LogUtils.isNumeric(NumberTextUtils.clean(strNum));
    }

    /**
     * Every condition must hold; an empty account counts as supporting cash quantity, so the
     * account check only restricts when a real account is selected.
     */
    public static boolean isCashQuantityModeAllowed(OrderTypeWithFlags currentOrder, OrderRulesResponse orderRulesResponse, Account account, SecType secType) {
        //allowed if: order type is Cash Quantity, rules have currency and cash increment, account supports the Cash Quantity and the sec type supports it
        final boolean allowed = currentOrder != null && currentOrder.isCashQuantity()
                && orderRulesResponse != null && orderRulesResponse.currency() != null &&
                orderRulesResponse.cashIncrement() != null &&
                (Account.isEmpty(account) || account.supportsCashQuantity()) &&
                CashQuantityRules.isSupported(secType);
        // The diagnostic line is written only in debug mode; each null part is shown by a
        // placeholder, so building it never dereferences a missing rules object, account or sec
        // type.
        if (Control.isDebugMode())
            LogUtils.logInfo(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{ orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }",
                    allowed,
                    currentOrder,
                    orderRulesResponse != null ? orderRulesResponse.currency() : "no rules",
                    orderRulesResponse != null ? orderRulesResponse.cashIncrement() : "no rules",
                    !Account.isEmpty(account) ? account.supportsCashQuantity() : " no acc",
                    secType != null ? secType.getCode() : "no value"));
        return allowed;
    }

    public static boolean isFractionalOrSpecialChar(Character ch, SecType secType) {
        // Only fund sec types accept these marker characters; for any other sec type the result is
        // false, even for 'F' or 'S'.
        return ch != null
                && SecType.isFund(secType)
                && (ch == 'F'
                || ch == 'S');
    }


    public static String formatNullableValue(Double value, PriceRules rules, boolean allowEmpty) {
        // Three outcomes: empty text for a special value when empty is allowed; the raw value text
        // when there are no rules or the value is special; else the rule-formatted price, or empty
        // when the rules have no helper for that value.
        String resPrice = "";
        if (allowEmpty && PriceRules.isSpecial(value))
            return resPrice;

        if (rules == null || PriceRules.isSpecial(value))
            resPrice = value != null ? BaseUIUtil.toDisplayText(value.toString()).toString() : resPrice;
        else if (rules.helperFor(value) != null)
            resPrice = formatPrice(value, rules);

        return resPrice;
    }

    public static String formatPrice(Double price, PriceRules rules) {
        return formatValue(price, rules, null);
    }

    public static String formatAmount(Double price, PriceRules rules, String currency, boolean spaceBeforeCurrency) {
        // The helper splits the price into whole, point and fraction parts; the branches below
        // choose which parts are appended.
        final OrderPriceUtils helper = rules.helperFor(price);
        String integerDisplayValue;

        // With leading zeros omitted, an exact zero still shows as "0" rather than an empty
        // string.
        if (rules.omitsLeadingZero() && price != null && price == 0) {
            integerDisplayValue = "0";
        } else {
            final StringBuilder newDisplayValue = new StringBuilder();
            // A value below one drops its whole part but keeps its sign: if the helper splits
            // -0.25 into 0, "." and "25", the text becomes "-.25".
            if (rules.omitsLeadingZero() && helper.wholePart() == 0) {
                if (price < 0) {
                    newDisplayValue.append('-');
                }
            } else {
                newDisplayValue.append(helper.wholeText());
            }
            newDisplayValue.append(helper.pointText());
            newDisplayValue.append(helper.fractionText());
            integerDisplayValue = BaseUIUtil.toDisplayText(newDisplayValue).toString();
        }
        // The currency is a prefix: "USD" and 12.5 give "USD12.5", or "USD 12.5" when
        // spaceBeforeCurrency is set.
        if (StringUtils.isNotEmpty(currency)) {
            integerDisplayValue = BaseUIUtil.toDisplayText(spaceBeforeCurrency ? currency + " " + integerDisplayValue : currency + integerDisplayValue).toString();
        }
        return integerDisplayValue;
    }


    /**
     * Updated displayed string representation of the supplied {@code value} according to the supplied {@code orderRules}.
     */
    public static String formatQuantity(
            OrderRulesResponse orderRules,
            Double value,
            String acceptMessage,
            boolean adjustToIncrement,
            boolean increaseQuantity,
            Double increment,
            boolean withApproxMark, boolean useCurrency) {
        // Passing a null sec type means neither crypto branch in the rounding method is taken.
        return formatQuantityWithRounding(orderRules, value, acceptMessage, adjustToIncrement, increaseQuantity, increment, withApproxMark, useCurrency, null);
    }


    public static boolean isFiniteNumber(Double value) {
        // Double.MAX_VALUE is the marker computeQuantity returns when it cannot compute, so it is
        // treated as not finite.
        return value != null && !StringUtils.areEqual(Double.MAX_VALUE, value);
    }

    /**
     * Shared by formatQuantityValue for quantities with a fractional part.
     */
    public static final DecimalFormat quantityFormat = NumberUtils.newDecimalFormat();

    public static String formatQuantityWithRounding(
            OrderRulesResponse orderRules,
            Double value,
            String acceptMessage,
            boolean adjustToIncrement,
            boolean increaseQuantity,
            Double increment,
            boolean withApproxMark, boolean useCurrency,
            SecType secType) {
        /* Handling here is simple - if this is anytning but regular number, which
         * might or might not be valid on its own, we accept it as is.
         */
        if (orderRules == null
                || LogUtils.isNullOrZeroOrMax(value)
                || LogUtils.isNullOrZeroOrMax(increment))
            return acceptMessage;

        final DecimalFormat df = NumberUtils.newDecimalFormat();
        // Quantity decimals from the rules, 0 when unset; they cap the digits shown in increment
        // mode.
        final int precision = LogUtils.intOrDefault(orderRules.quantityDecimals(), 0);
        int digits = 0;

        // Digit choice: increment mode with increaseQuantity uses the quantity decimals (capped at
        // 2 unless crypto); increment mode without it shows whole numbers; otherwise the price
        // decimals, raised to the quantity decimals for crypto.
        if (adjustToIncrement) {
            //round to increment

            if (increaseQuantity) {
                // Example: quantity decimals 4 give 2 digits for a stock and 4 for crypto;
                // decimals 0 give 0.
                digits = !StringUtils.isZero(precision) ?
                        SecType.isCrypto(secType) ? precision : Math.min(precision, 2) : 0;
            }
        } else {
            digits = orderRules.priceRules().decimals();
            if (SecType.isCrypto(secType))
                digits = Math.max(precision, digits);

        }

        df.setMaximumFractionDigits(digits);

        String amountText = "";
        // The approximate mark is kept as a prefix and ends up before any currency sign, e.g.
        // "~$12.5".
        if (withApproxMark) amountText += "~";

        // increment is known to be non-null here, since the null check above returned early
        // otherwise.
        double roundedValue = computeQuantity(orderRules, value, adjustToIncrement, increaseQuantity, increment);
        // Increment mode shows a share count with no currency; the other mode is an amount and may
        // carry one.
        if (adjustToIncrement)
            amountText = BaseUIUtil.toDisplayText(amountText + NumberUtils.format(roundedValue, df)).toString();
        else {
            amountText = formatQuantityWithCurrency(orderRules, useCurrency, roundedValue, df, amountText);
        }

        return amountText;
    }

    /**
     * Computes the quantity from the supplied value and increment.
     *
     * @return the quantity, or {@link Double#MAX_VALUE} if it can't be computed
     */
    public static double computeQuantity(
            OrderRulesResponse rules, Double value, boolean adjustToIncrement, boolean increaseQuantity, double increment) {
        // Any missing input yields the MAX_VALUE marker instead of throwing, which callers test
        // with isFiniteNumber or an equality check.
        if (rules == null) return Double.MAX_VALUE;

        if (LogUtils.isNullOrZeroOrMax(value)
                || LogUtils.isZeroOrMax(increment))
            return Double.MAX_VALUE;

        final double resQuantity;
        if (adjustToIncrement) {
            // In increment mode the increment is divided by the value: increment 1000 and value
            // 150 give 6.667, kept as is when increasing and floored to 6 otherwise.
            resQuantity = increment / value;
            if (increaseQuantity) {
                return resQuantity;
            } else {
                // round down (floor) to last integer quantity
                return Math.floor(resQuantity);
            }
        } else {
            // Otherwise the value is scaled by the increment: 6 times 150 gives 900.
            resQuantity = increment * value;
        }
        return resQuantity;

    }

    /**
     * Rounds the computed quantity to the quantity decimals of the rules when adjusting to increment, otherwise to an integer.
     *
     * @return The rounded value of the passed quantity, or 0 if it can't be computed.
     */
    public static double roundQuantity(OrderRulesResponse orderRules, Double value, boolean adjustToIncrement, double increment) {
        // increaseQuantity is passed as true so the raw ratio comes back unfloored and is rounded
        // below instead.
        final double quantity = computeQuantity(orderRules, value, adjustToIncrement, true, increment);
		if (quantity==Double.MAX_VALUE)
			return 0.0;

        if (adjustToIncrement) {
            // Example: quantity decimals 2 give a factor of 100, so 6.6667 becomes 667 / 100 =
            // 6.67; unset decimals give a factor of 1, a whole number.
            double powerValue = Math.pow(10, !LogUtils.isNullOrUnset(orderRules.quantityDecimals()) ?
                    LogUtils.intOrDefault(orderRules.quantityDecimals(), 0) : 0);
            return Math.round(quantity * powerValue) / powerValue;
        } else {
            // Outside increment mode the product is rounded half-up to a whole number, e.g. 900.4
            // to 900.
            return Math.round(quantity);
        }
    }

    /**
     * Moves the value to a multiple of the increment when the ratio between them is fractional.
     */
    public static double roundToIncrement(double value, Double increment, boolean roundDown) {
        boolean fractional;
        try {
            // BigDecimal.divide with a rounding mode keeps the dividend's scale, so the ratio is
            // rounded up at that scale before the fractional test.
            fractional = NumericInput.isFractional(BigDecimal.valueOf(value)
                    .divide(BigDecimal.valueOf(increment), RoundingMode.CEILING).doubleValue());
        } catch (Exception e) {
            // If the exact division throws, for instance for a zero increment, the plain double
            // ratio is tested instead.
            fractional = NumericInput.isFractional(value / increment);
        }
        if (fractional) {
            double ratio = value / increment;
            // Example: value 10.0, increment 0.3 gives ratio 33.33; rounding down yields 33 * 0.3
            // = 9.9 and rounding up 34 * 0.3 = 10.2, both with double rounding error.
            value = (roundDown ? Math.floor(ratio) : Math.ceil(ratio)) * increment;
        }
        return value;
    }

    public static String formatQuantityValue(double quantity) {
        // The marker -1.0 is shown as the text "-0".
        if (StringUtils.areEqual(quantity, -1.0))
            return "-0";
        // Adding 0.0 turns a negative zero into 0; the value itself is kept.
        if (!(quantity > 0))
            quantity += 0.0;
        // Whole values print through an int cast, so 5.0 gives "5"; others such as 2.5 go through
        // the shared decimal format.
        return Math.floor(quantity) == Math.ceil(quantity) ? Integer.toString((int) quantity) : quantityFormat.format(quantity);
    }

    /**
     * Validates the passed value against the order rules, account and order type.
     *
     * @return A string that describes the error message, if any or null if there are no errors.
     */
    public static String getValidationMessage(Double value, String valueString, Account currentAccount, OrderTypeWithFlags currentOrderType,
                                              OrderRulesResponse orderRules,
                                              boolean useDirectChecks, AlgoConfig.Algo productAlgo, SecType secType) {
        String errorMsg = null;

        if (orderRules == null) {
            return null; // do not validate if there are no rules
        }
        // Zero or missing counts as absent and takes priority over every limit check.
        if (value == null || LogUtils.isZero(value))
            return ResourceStrings.get(StringIds.valueRequired);
        // The checks run in a fixed order and only the first failure produces a message: minimum,
        // account limit, order type limit, maximum, account support, order type support, algo
        // limit.
        if (orderRules.isBelowMinimum(value)) {
            Integer prec = orderRules.minimumValue();
            errorMsg = ResourceStrings.format(StringIds.valueBelowMinimum, value.toString(), prec != null ? prec.toString() : ResourceStrings.get(StringIds.notAvailable));
        } else if (orderRules.exceedsAccountLimit(currentAccount, value, secType)) {
            errorMsg = ResourceStrings.format(StringIds.valueNotAllowedFor, currentAccount != null ? currentAccount.getName() : "");
        } else if (orderRules.exceedsOrderTypeLimit(currentOrderType, value)) {
            errorMsg = ResourceStrings.format(StringIds.valueNotAllowedForOrderType, currentOrderType.getOrderTypeToken().getDescription());
        } else if (orderRules.exceedsMaximum(value)) {
            // When the rules give a maximum text the message quotes the user's own text and that
            // limit; otherwise a generic "too large" message uses the numeric value.
            String maxAllowedValue = orderRules.maximumText();
            if (StringUtils.isNotEmpty(maxAllowedValue))
                errorMsg = ResourceStrings.format(StringIds.valueAboveMaximum, valueString, maxAllowedValue);
            else errorMsg = ResourceStrings.format(StringIds.valueTooLarge, value.toString());
        } else if (!isAccountAllowed(currentAccount, useDirectChecks)) {//check if account supports the changed amount type
            errorMsg = ResourceStrings.format(StringIds.cashQuantityNotSupported, currentAccount.getName());
        } else {
            if (!isOrderAllowed(currentOrderType, useDirectChecks)) {
                errorMsg = ResourceStrings.format(StringIds.cashQuantityNotSupported, currentOrderType.getOrderTypeToken().getDescription());
            } else if (productAlgo != null && orderRules.exceedsAlgoLimit(productAlgo.getName(), value)) {
                errorMsg = ResourceStrings.format(StringIds.valueNotAllowedFor, productAlgo.getName());
            }
        }


        return errorMsg;
    }

    public static boolean canSubmitFractional(OrderRulesResponse orderRules, Account currentAccount,
                                              OrderTypeWithFlags orderType, SecType secType) {
        // Any missing input means fractional quantities cannot be submitted.
        if (currentAccount == null || orderType == null || orderRules == null)
            return false;
        final boolean fractional = !LogUtils.isNullOrUnset(orderRules.quantityDecimals()) &&
                orderType.hasFractionalQuantity();
        // Fractions need quantity decimals in the rules and an order type with fractional
        // quantity; stocks also need an account that supports fractions.
        return SecType.isStock(secType) ? fractional && currentAccount.supportsFractions() : fractional;
    }


    public static boolean isAccountAllowed(Account currentAccount, boolean useDirectChecks) {
        //without direct checks any account is allowed
        boolean decision = true;
        // With direct checks, a missing account is still accepted; only a present account without
        // cash quantity support fails.
        if (useDirectChecks) decision = currentAccount == null || currentAccount.supportsCashQuantity();
        return decision;
    }

    public static boolean isOrderAllowed(OrderTypeWithFlags currentOrderType, boolean useDirectChecks) {
        //without direct checks any order type is allowed
        boolean decision = true;
        // With direct checks, the default order type passes as well as any cash quantity type.
        if (useDirectChecks) decision = OrderTypeWithFlags.isDefault(currentOrderType) || currentOrderType.isCashQuantity();
        return decision;
    }

    public static String formatQuantityWithCurrency(OrderRulesResponse orderRules, boolean useCurrency,
                                                    double roundedValue, DecimalFormat df, String amountText) {
        String currency = orderRules.currency();
        // With a currency shown, USD gets a "$" prefix after the approximate mark ("~$12.5") and
        // other codes a trailing code ("12.5 EUR"); without one, just the number.
        if (!StringUtils.isEmpty(currency) && useCurrency) {
            //USD gets the dollar sign, other currencies the currency code
            if (StringUtils.textEquals("USD", currency)) {
                amountText = BaseUIUtil.toDisplayText(amountText + "$" + NumberUtils.format(roundedValue, df)).toString();
            } else {
                amountText = BaseUIUtil.toDisplayText(amountText + NumberUtils.format(roundedValue, df)) + " " + currency;
            }
        } else {
            amountText = BaseUIUtil.toDisplayText(amountText + NumberUtils.format(roundedValue, df)).toString();
        }
        return amountText;
    }

    public static String getCurrencySymbol(String currencySymb) {
        // Returns "$" for USD and null for every other code.
        String symbol = null;
        if (StringUtils.textEquals("USD", currencySymb))
            return "$";
        return symbol;
    }

    public static void reportProgress(int percentage) {
        // progress is not shown
    }

    public static Double getReferencePrice(Record rec, char side, OrderRulesResponse orderRules) {
        if (rec != null) {
            String bidStr = rec.bid();
            String askStr = rec.ask();
            Double bid = null;
            Double ask = null;
            try {
                // Unparseable quotes are ignored and left null, so the fallbacks below decide the
                // price.
                if (StringUtils.isNotEmpty(bidStr)) bid = parsePriceValue(bidStr, orderRules);
            } catch (NumberFormatException ignore) {
            }
            try {
                if (StringUtils.isNotEmpty(askStr)) ask = parsePriceValue(askStr, orderRules);
            } catch (NumberFormatException ignore) {
            }

            // The side picks the preferred quote: 'B' uses the bid and 'S' the ask, when that
            // quote is a usable number.
            switch (side) {
                case 'B':
                    if (!LogUtils.isNullOrZeroOrMax(bid)) return bid;
                    break;
                case 'S':
                    if (!LogUtils.isNullOrZeroOrMax(ask)) return ask;
                    break;
            }

            // Otherwise the midpoint is re-parsed through the rules: bid 10.00 and ask 10.05 give
            // 10.025, which the price rules then parse.
            if (!LogUtils.isNullOrZeroOrMax(bid) && !LogUtils.isNullOrZeroOrMax(ask)) {
                try {
                    return parsePriceValue(Double.valueOf((bid + ask) / 2).toString(), orderRules);
                } catch (NumberFormatException ignore) {
                }
            }

            // Next fallback is the last trade price, cleaned before parsing.
            final String priceStr = NumberTextUtils.clean(StringUtils.safeString(rec.lastPrice()));
            if (StringUtils.isNotEmpty(priceStr)) {
                try {
                    final Double price = parsePriceValue(priceStr, orderRules);
                    if (!LogUtils.isNullOrZeroOrMax(price)) return price;
                } catch (NumberFormatException ignore) {
                }
            }
            // Last resort is a single remaining quote; with no usable data at all the result is
            // 0.0.
            if (!LogUtils.isNullOrZeroOrMax(bid)) return bid;
            if (!LogUtils.isNullOrZeroOrMax(ask)) return ask;
        }
        return 0.0;
    }

    /**
     * Keys inside the log JSON's "data" object whose values are masked; the list is mutable and
     * shared by all callers.
     */
    public static List sensitiveJsonKeys = new ArrayList<>(
            Collections.singletonList("cashBalance"));

    /**
     * Method obfuscates private data that comes in json order log string
     *
     * @param jsonStr data string in json format
     * @return new json string with obfuscated data if needed
     */
    public static String obfuscateJsonForLog(String jsonStr) {
        if (StringUtils.isEmpty(jsonStr))
            return jsonStr;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
            final JSONObject obfuscated = jsonObject.optJSONObject("data");
            // Masked values go into a copy of "data" while the keys of the unchanged original are
            // iterated, so the object being iterated is never modified.
            final JSONObject clone = obfuscated != null ? new JSONObject(obfuscated.toString()) : null;
            final Iterator<String> iterator = null != obfuscated ? obfuscated.keys() : null;
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    // Only top-level keys of "data" are matched; nested objects are left as they
                    // are.
                    if (sensitiveJsonKeys.contains(next)) {
                        clone.put(next, JsonUtils.mask(obfuscated.optString(next)));
                    }
                }
                jsonObject.put("data", clone);
            }

        } catch (JSONException ex) {
            // On unparseable JSON the error is logged and the input is returned unchanged, since
            // jsonObject stays null when the constructor throws.
            LogUtils.logError("OrderUtils.obfuscateJsonFoLogIfNeeded:" + ex);
        }
        return jsonObject != null ? jsonObject.toString() : jsonStr;
    }

    public static void requestCostReport(String secType, final JSONObject costReportJson, ICostReportCallback.CostReportType type, final ICostReportCallback callback) {
        SecType sec = SecType.fromCode(secType);

        final String serviceKey;
        if (type == ICostReportCallback.CostReportType.GET) {
            // The key depends on both the request type and the sec type: BAG contracts use the
            // combo service keys, all others the plain ones.
            serviceKey = sec == SecType.BAG ? "eu_cost_report_combo_get"
                    : "eu_cost_report_get";

        } else {
            serviceKey = sec == SecType.BAG ? "eu_cost_report_combo_save"
                    : "eu_cost_report_save";
        }
        // A link already known to the links manager is used at once; otherwise the service group
        // is fetched and the key is looked up in the reply.
        LinkItem item = LinksManager.getInstance().getLink(serviceKey);
        if (item != null) {
            publishCostReportJson(item, costReportJson, callback);
        } else {
            LinksManager.getInstance().requestLinks("eu_costs_report_services",
                    new LinksCallback() {
                        @Override
                        public void onLinks(Map links) {
                            final LinkItem item = LinksManager.findLink(serviceKey, links);
                            OrderUtils.publishCostReportData(item, costReportJson, callback);
                        }

                        @Override
                        public void onError(String errMsg) {
                            reportCostReportFailureAsLink(callback, ResourceStrings.get(StringIds.costReportError), errMsg);
                        }
                    });
        }
    }

    public static void publishCostReportJson(LinkItem item, JSONObject costReportJson, ICostReportCallback callback) {
        if (item != null) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The JSON's UTF-8 bytes are Base64-encoded without padding or line wraps.
                try (Base64OutputStream base64 = new Base64OutputStream(output, Base64.NO_PADDING | Base64.NO_WRAP);
                     ByteArrayInputStream input =
                             new ByteArrayInputStream(costReportJson.toString().getBytes(StandardCharsets.UTF_8))) {
                    // The inner try closes the Base64 stream before the output is read, which
                    // writes its final encoded bytes.
                    StreamCopier.getInstance().copy(input, base64, progress -> reportProgress(progress));
                }
                // The callback receives the original JSON, its encoded text and the service URL.
                callback.onResult(costReportJson, output.toString(StandardCharsets.UTF_8.name()), item.getUrl());
            } catch (Exception e) {
                reportCostReportFailureAsLink(callback, ResourceStrings.get(StringIds.costReportError), e.getMessage());
            }
        } else {
            // A missing link is reported as a links error instead of a cost report error.
            reportCostReportFailureAsLink(callback, ResourceStrings.get(StringIds.costReportLinksError), "links data was not received");
        }
    }

    public static void publishCostReportData(final LinkItem item,
                                             final JSONObject costJsonData, final ICostReportCallback callback) {
        publishCostReportJson(item, costJsonData, callback);
    }

    public static void publishCostReport(final JSONObject costJsonData,
                                         final ICostReportCallback callback) {
        LinksManager.getInstance().requestLinks("eu_costs_report_ibkr",
                new LinksCallback() {
                    @Override
                    public void onLinks(Map links) {
                        try {
                            final LinkItem item = LinksManager.findLink("eu_costs_report_ibkr", links);
                            // This variant sends no encoded text, only the JSON and the URL; any
                            // exception while reading the link goes to the callback as a cost
                            // report error.
                            callback.onResult(costJsonData, null, item.getUrl());
                        } catch (Exception ex) {
                            reportCostReportFailureAsLink(callback, ResourceStrings.get(StringIds.costReportError), ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        reportCostReportFailureAsLink(callback, ResourceStrings.get(StringIds.costReportError), errMsg);
                    }
                });
    }

    public static void reportCostReportFailureAsLink(final ICostReportCallback callback,
                                                     String feedback, String errMsg) {
        failCostReport(callback, feedback, errMsg);
    }

    public static void failCostReport(final ICostReportCallback callback, String feedback,
                                      String errMsg) {
        // The user-facing feedback is always delivered; the technical reason is only logged, and
        // only when it is non-empty.
        callback.onMessage(feedback);
        if (StringUtils.isNotEmpty(errMsg))
            LogUtils.logError("cylerel.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + errMsg);
    }

    public static OrderTypeWithFlags findOrderByToken(List<OrderTypeWithFlags> orders, final OrderTypeToken token) {
        List orderTypes;
        // Returns the first order type whose token equals the one asked for, or null when none
        // match.
        orderTypes = ArrayUtils.filter(orders, orderType -> matchesOrderType(token, (OrderTypeWithFlags) orderType));

        return !LogUtils.isEmpty(orderTypes) ? (OrderTypeWithFlags) orderTypes.get(0) : null;
    }

    public static boolean matchesOrderType(OrderTypeToken token, OrderTypeWithFlags type) {
        return StringUtils.areEqual(type.getOrderTypeToken(), token);
    }

    public static OrderParamValueHolder findParamValueHolder(List<OrderSpec> keyItems, String key) {
        List<OrderParamValueHolder> valueHolders = new ArrayList<>();
        // Each spec is wrapped so the key lookup below can match on its exchange key.
        if (LogUtils.isNotEmpty(keyItems)) {
            for (OrderSpec keyItem : keyItems) {
                valueHolders.add(new OrderParamValueHolder(keyItem));
            }
        }
        return findParamValueHolderByKey(valueHolders, key);
    }

    public static OrderParamValueHolder findParamValueHolderByKey(List<OrderParamValueHolder> holders, final String key) {
        List tifs = null;
        if (LogUtils.isNotEmpty(holders)) {
            tifs = BaseUIUtil.filter(holders, holder -> matchesValueHolder(key, (OrderParamValueHolder) holder));
        }
        // Never returns null: with no match a holder for the default spec is returned.
        return LogUtils.isNotEmpty(tifs) ? (OrderParamValueHolder) tifs.get(0) : new OrderParamValueHolder(OrderSpec.defaultSpec());
    }

    public static boolean matchesValueHolder(String key, OrderParamValueHolder holder) {
        OrderSpec keyItem = (OrderSpec) holder.getSpec();

        TimeInForce exchangeKey = keyItem != null ? keyItem.getExchangeKey() : null;
        // Matches case-insensitively on either the exchange key's code or its description; a
        // holder without a spec or key never matches.
        return exchangeKey != null &&
                (LogUtils.equalsIgnoreCaseNullable(exchangeKey.getCode(), key)
                        || LogUtils.equalsIgnoreCaseNullable(exchangeKey.getDescription(), key));
    }

    public static Double parseDoubleOrNull(String str) {
        Double res;

        try {
            // Empty or unparseable text yields null instead of an exception.
            res = StringUtils.isEmpty(str) ? null : Double.parseDouble(str);
        } catch (NumberFormatException ignored) {
            res = null;
        }

        return res;
    }

    public static Double parsePriceValue(String priceText, OrderRulesResponse orderRules) {
        if (StringUtils.isEmpty(priceText))
            return PriceRules.NO_PRICE;
		/* Special price texts are mapped to a marker value. */
        priceText = BaseUIUtil.normalizeNumberText(priceText);
        // Special price texts return the marker before any numeric parsing is tried.
        if (PriceRules.isSpecialText(priceText)) {
            return PriceRules.SPECIAL_PRICE;
        }

        // Without rules the text is parsed directly, which can throw NumberFormatException;
        // getReferencePrice catches it.
        if (orderRules == null)
            return Double.parseDouble(priceText);
        // The text form of NO_PRICE itself maps back to NO_PRICE, so a round-tripped empty price
        // stays empty.
        if (StringUtils.isEmpty(priceText) || StringUtils.textEquals(Double.toString(PriceRules.NO_PRICE), priceText))
            return PriceRules.NO_PRICE;

        final PriceRules rules = orderRules.priceRules();
        final OrderPriceUtils helper = rules != null ? rules.parse(priceText) : null;

        // Text the price rules cannot parse yields NO_PRICE.
        return helper != null ? helper.value() : PriceRules.NO_PRICE;
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        final String result;
        // Numeric text is re-formatted, non-numeric text is returned as given, and only empty text
        // takes the default.
        final Double d = parseDoubleOrNull(value);

        if (StringUtils.isEmpty(value))
            result = defaultValue;
        else if (d != null)
            result = NumberUtils.formatDouble(d);
        else
            result = value;
        return result;
    }


    /**
     * Finds and returns list of all account names associated with {@code OrderRulesResponse} instance, or empty list
     * if there are no associated accounts
     *
     * @param rules {@code OrderRulesResponse} instance for which associated account list should be retrieved
     * @return list of account names
     */
    public static List getAccountNames(OrderRulesResponse rules) {

        if (rules == null)
            return Collections.emptyList();

        List res = rules.accountNames();
        // When the rules list no names, names come from the allocation accounts, each by alias or,
        // without one, by id.
        if (LogUtils.isEmpty(res)) {
            res = new ArrayList();

            for (final Account account : (List<Account>) OrderSubscription.getAllocations209(rules)) {
                final String accountName = account.getAlias();
                res.add(StringUtils.isEmpty(accountName) ? account.getId() : accountName);
            }
        }

        return res;
    }

    /**
     * @return symbol to be shown in order row
     */
    public static String getOrderSymbol(OrderRow row) {
        String symbol = row.getSecondaryName();
        final OrderRecord2 order = row.getOrder();
        final String secType = order != null ? order.getSecurityType() : null;

        //for futures use the order description
        if (StringUtils.isEmpty(symbol) && SecType.isFuturesCode(secType))
            symbol = order != null ? order.getDescription1() : null;

        if (StringUtils.isEmpty(symbol) && PersistentConfig.instance.shouldShowCompanyName() && row instanceof LiveOrderRow) {
            LiveOrderRow liveOrderRow = (LiveOrderRow) row;
            symbol = liveOrderRow.companyName();
        }

        //for crypto the symbol is not shown
        final boolean isCryptoType = secType != null &&
                SecType.isCrypto(SecType.fromCode(secType));
        // For crypto the symbol is cleared whatever the steps above chose.
        symbol = !isCryptoType ?
                symbol : null;

        return symbol;
    }


    /**
     * @param order OrderRecord2 value
     * @return formatted order quantity by order data
     */
    public static String formatOrderQuantity(OrderRecord2 order) {
        String orderQuantity;

        if (order.cashQuantity() == null) {
            Number quantity = order.quantity();

            // The zero test uses equals against an Integer zero, so it matches a boxed Integer
            // zero; then the order's own quantity text is shown instead.
            orderQuantity = quantity == null || quantity.equals(0) ? order.quantityText() : "" + quantity;
        } else
            orderQuantity = order.cashQuantity().equals(0) ? order.quantityText() : "" + order.cashQuantity() + " " + order.cashCurrency();
        return orderQuantity;

    }

    /**
     * Converts the price to its numeric value based on order rules
     *
     * @return numeric price value
     */
    public static double getPriceValue(Double price, OrderRulesResponse orderRules) {
        if (orderRules == null)
            return 0;
        // Formatting and re-parsing snaps the price to the precision the rules display; a missing
        // or special price becomes 0.
        String priceInString = orderRules.formatPrice(price != null && !PriceRules.isSpecial(price) ? price : 0);
        OrderPriceUtils parsed = orderRules.priceRules().parse(priceInString);
        return parsed != null ? parsed.value() : 0;
    }

    public static String defaultNumberString(String value, Number defaultValue) {
        if (value == null)
            value = defaultValue == null || defaultValue.intValue() == 0 ? "0" : NumberFormat.getNumberInstance(Locale.US).format(defaultValue);
        return value;
    }

    public static String formatWithCurrencyCode(String currencyCode, boolean useCurrency, CharSequence amountText, String amountPrefix) {
        // Same currency layout as formatQuantityWithCurrency, but for already formatted text and
        // any prefix.
        if (!StringUtils.isEmpty(currencyCode) && useCurrency) {
            if (StringUtils.textEquals("USD", currencyCode)) {
                return BaseUIUtil.toDisplayText(amountPrefix + "$" + amountText).toString();
            } else {
                return BaseUIUtil.toDisplayText(amountPrefix + amountText) + " " + currencyCode;
            }
        }
        return BaseUIUtil.toDisplayText(amountPrefix + amountText).toString();
    }

    /** The order's size as shown: whole numbers without decimals (10, 0.5); empty when unknown. */
    public static String formatQuantity(orders.OrderRecord2 order) {
        Number size = order != null ? order.getSize() : null;
        if (size == null) {
            return "";
        }
        // stripTrailingZeros turns 10.0 into 1E+1, and toPlainString prints it as "10".
        return new java.math.BigDecimal(size.toString()).stripTrailingZeros().toPlainString();
    }

    /** An order of this status opens for editing (the order ticket) rather than only showing its details. */
    public static boolean shouldSkipValidation(String status) {
        return !isEditBlocked(status);
    }

    public static boolean isEditBlocked(String status) {
        final FeatureFlag flag = FeatureFlags.CURRENT;
        final boolean flagged = flag.isSupported() && flag.isEnabled();
        // Editing is blocked for a null or inactive status, when the control needs a RoRw switch,
        // or while the current feature flag is supported and enabled.
        return status == null || OrderStatuses.isInactive(status) || Control.getInstance().needsRoRwSwitch() || flagged;
    }

    public static TradeAccountManager.AccountSnapshot findAccountEntry(OrderRulesResponse rules, TradeAccountManager manager) {
        return manager.resolveAccount(BackPressResult.of(rules));
    }

    public static Account resolveDefaultAccount(Account account, OrderRulesResponse rules, boolean includeAll,
                                                boolean preferCurrent, String context) {
        return resolveAccount(account, rules, false, includeAll, preferCurrent, context);
    }

    /**
     * Keeps the account if it belongs to the accounts of the rules, otherwise selects one of them.
     */
    public static Account resolveAccount(Account account, OrderRulesResponse rules, boolean useAlternative,
                                         boolean includeAll, boolean preferCurrent, String context) {
        List accounts = useAlternative ? OrderSubscription.getAllocations2(rules) : OrderSubscription.getAllocations209(rules);
        // The account is kept when it is non-null and either no allocation list is available or
        // the list contains it; otherwise a default is chosen with the manager's current account
        // as a hint, or null when the manager gives none.
        return account == null || !LogUtils.isEmpty(accounts) && !accounts.contains(account)
                ? OrderSubscription.resolveDefaultAccount(accounts, account,
                (Account) TradeAccountManager.getInstance()
                        .map((Function<TradeAccountManager, TradeAccountManager.AccountSnapshot>) manager -> findAccountEntry(rules, manager))
                        .map((Function<TradeAccountManager.AccountSnapshot, Account>) TradeAccountManager.AccountSnapshot::getAccountValue).orElse(null),
                includeAll, preferCurrent, context) : account;
    }

    /** The rules' price step (tick) at that price (at 0 for no price). */
    public static double getPriceIncrement(Double price, OrderRulesResponse rules) {
        // Without rules the default price rules supply the step.
        PriceRules priceRules = rules != null ? rules.getPriceRules() : PriceRules.getDefault();
        return priceRules.incrementAt(price != null ? price : 0);
    }

    /** The contract line under an order row's symbol (its secondary name). */
    public static String getContractDetails(OrderRow row) {
        return row.getSecondaryName();
    }

    /** "filled/quantity" of an order, whole numbers without decimals; "0" for no fill, the filled part alone without a quantity. */
    public static String formatFilled(Number filled, Number quantity) {
        // Example: filled 3.0 with quantity 10 gives "3/10"; a missing fill counts as 0, and a
        // missing quantity leaves just "3".
        String filledText = formatAmount(filled != null ? filled : 0);
        return quantity != null ? filledText + "/" + formatAmount(quantity) : filledText;
    }

    private static String formatAmount(Number n) {
        java.math.BigDecimal value = new java.math.BigDecimal(n.toString()).stripTrailingZeros();
        // A negative scale (100 strips to 1E+2) is reset to 0 so the plain text is "100".
        return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
    }
}
