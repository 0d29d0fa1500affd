/*
 * Groups static helpers for contract and order screens. They cover feature and eligibility checks
 * on records, counts over an order holder's live order table, a one-entry contract-details cache,
 * currency names, and TextView spans that embed tinted icons. Several checks read feature flags
 * from Control.getInstance().pinRequired(), so their answers follow the current control state. The
 * cache is a shared static pair: setCache replaces it whole, and getCachedContracts reads it by
 * key.
 */
package cylerel.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.broker.AppServices;
import contractdetails.ContractDetailsHolder;
import app.contract.SecType;
import app.orders.AccountLiveOrdersLogic;

import control.AccountUtils;
import control.Control;
import control.Record;

import orderlist.OrderHolder;

import orders.OrderRecord2;
import orders.OrderStatuses;

import contractdetails.ContractDetailsData;

import portfolio.PortfolioPosition;

import resources.ColorIds2;

import strings.ResourceStrings;

import util.StringUtils;

import utils.BaseRequestHolder;
import utils.LogUtils;
import utils.TextUtil;

import java.util.Currency;
import java.util.Map;

public abstract class ContractUtils {
    /**
     * One-entry cache pairing a conId with its contract details; it starts with both halves null.
     */
    public static BaseRequestHolder<Integer, ContractDetailsData[]> cache = new BaseRequestHolder<>(null, null);

    /**
     * True only when the record's security type is neither a bag type nor a bond, bill or fund,
     * its account code passes AccountUtils, and the record is not disabled.
     */
    public static boolean isOrderModifiable(Record record) {
        SecType stype = SecType.fromCode(record.secTypeCode());
        return !stype.isBagType() &&
            !stype.isBondBillOrFund() &&
            AccountUtils.isValidAccount(record.accountCode()) &&
            !record.isDisabled();
    }

    /**
     * False for an empty name; otherwise true only when the name contains the futures code as a
     * substring and hasContracts is set.
     */
    public static boolean matchesSymbolFilter(String symbolName, boolean hasContracts) {
        return !StringUtils.isEmpty(symbolName) && symbolName.contains(SecType.FUTURES.getCode()) && hasContracts;
    }


    /**
     * Needs all of these: the option-orders flag, an option-like asset class, and a record that is
     * neither disabled nor expired.
     */
    public static boolean isEligibleForOrder(Record record) {
        return Control.getInstance().pinRequired().optionOrdersEnabled() && SecType.isOptionLike(SecType.fromCode(record.assetClass())) && !record.isDisabled() && !record.isExpired();
    }


    /**
     * A null record gives false; otherwise the record's type codes go through containsTypeCode.
     */
    public static boolean matchesDefaultAccount(Record record) {
        return record != null && containsTypeCode(record.typeCodes());
    }

    public static boolean containsTypeCode(String typeCode) {
        // Plain substring test, so the options code anywhere in a longer list of codes matches.
        return !StringUtils.isEmpty(typeCode) && typeCode.contains(SecType.OPTIONS.getCode());
    }

    public static boolean isAvailableFor(SecType secType) {
        // Only STOCK qualifies, and only while the stock feature flag is on.
        return StringUtils.objectsEqual(secType, SecType.STOCK) && Control.getInstance().pinRequired().stockFeatureEnabled();
    }

    public static int countSpecialOrders(@NonNull OrderHolder orderHolder) {
        // The holder's logic must be an AccountLiveOrdersLogic, or the cast throws
        // ClassCastException.
        AccountLiveOrdersLogic orders = (AccountLiveOrdersLogic) orderHolder.getLogic();
        Map table = orders.getOrderTable().getRecordMap();
        int count = 0;

        // A null record map counts as zero orders. Values that are not OrderRecord2 are skipped.
        if (table != null) {
            for (Object record : table.values()) {
                if (record instanceof OrderRecord2) {
                    OrderRecord2 order = (OrderRecord2) record;
                    if (OrderStatuses.isActive(order.getOrderStatus())) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    public static int countCompletedOrders(@NonNull OrderHolder orderHolder) {
        AccountLiveOrdersLogic orders = (AccountLiveOrdersLogic) orderHolder.getLogic();
        Map table = orders.getOrderTable().getRecordMap();
        int count = 0;

        if (table != null) {
            for (Object record : table.values()) {
                if (record instanceof OrderRecord2) {
                    OrderRecord2 order = (OrderRecord2) record;
                    // Same walk as countSpecialOrders, but it counts filled statuses instead of
                    // active ones.
                    if (OrderStatuses.isFilled(order.getOrderStatus())) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Counts every OrderRecord2 whatever its status, so on the same table it is at least each of
     * the two filtered counts.
     */
    public static int countAllOrders(@NonNull OrderHolder orderHolder) {
        AccountLiveOrdersLogic orders = (AccountLiveOrdersLogic) orderHolder.getLogic();
        Map table = orders.getOrderTable().getRecordMap();
        int count = 0;

        if (table != null) {
            for (Object record : table.values()) {
                if (record instanceof OrderRecord2) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static ContractDetailsData[] getCachedContracts(int conId) {
        // Returns the array only when the stored key equals conId. For example, after setCache(42,
        // arr), a lookup with 42 gives arr and a lookup with 7 gives null.
        int cacheId = LogUtils.intOrDefault(cache.getFirst(), Integer.MIN_VALUE);
        return cacheId == conId ? cache.getSecond() : null;
    }

    public static String getCurrencyName(String currencyCode) {
        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 code; such codes return null here.
        try {
            return TextUtil.normalize(Currency.getInstance(currencyCode).getDisplayName());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Shows the HTML text in the view, its markup as styling. */
    public static void setHtmlText(TextView view, String html) {
        view.setText(BaseUIUtil.fromHtml(html));
    }

    /**
     * The two leading title parts are passed as null; the remaining parts come from the holder in
     * order.
     */
    public static CharSequence formatSummary(ContractDetailsHolder holder) {
        String name = holder.underlyingName();
        return ContractDetailsHolder.formatTitle(null, null, name, holder.secondaryName(), holder.tertiaryName(), holder.exchange(), holder.extraInfo());
    }

    public static void setCache(int conId, ContractDetailsData[] contracts) {
        // Replaces the holder instead of changing it, so a reader never sees a new key with an old
        // array.
        cache = new BaseRequestHolder<>(conId, contracts);
    }

    /**
     * The label must contain "{" and "}". Everything from the first "{" through the first "}" is
     * drawn as the icon. For "Tap {i} now" the span covers indexes 4 to 7, that is "{i}". Without
     * braces the range becomes -1 to 0, which setSpan rejects.
     */
    public static Spannable buildIconSpan(Context ctx, int labelResId) {
        String txt = ResourceStrings.getString(labelResId);
        SpannableString ret = new SpannableString(txt);
        // newDrawable().mutate() gives a private copy, so the white tint does not change other
        // users of the same resource.
        Drawable drawable = AppCompatResources.getDrawable(ctx, ColorIds2.inlineIcon).getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(drawable, Color.WHITE);
        // The icon is 14 dp square in pixels: at density 2.0 it is 28 px.
        int size = (int) (14f * BaseUIUtil.getDensity());
        drawable.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        ret.setSpan(span, txt.indexOf("{"), txt.indexOf("}") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }

    public static void openContractDetails(Activity activity, PortfolioPosition position) {
        try {
            ContractDetailsData contractDetails = ContractDetailsData.fromPosition(position);
            // The target class is resolved through the router and built against the package
            // context of BaseUIUtil.packageName. If that package is not found, the catch logs the
            // error and no screen opens.
            Intent intent =
                new Intent(
                    activity.createPackageContext(BaseUIUtil.packageName, 0),
                    AppServices.getRouter().getContractDetailsActivity()
                );
            intent.putExtra("cylerel.contractdetails.data", contractDetails);
            intent.putExtra("cylerel.contractdetails.availableChartPeriods", position.getChartPeriods());
            // The result arrives in the activity's onActivityResult under
            // RequestCodes.CONTRACT_DETAILS.
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logErrorWithCause("Failed to open contract details for position=" + position, e);
        }
    }

    public static void setIconText(TextView textView, int resId) {
        String txt = ResourceStrings.getString(resId);
        setTextWithIcon(textView, txt);
    }

    public static void setTextWithIcon(TextView textView, String txt) {
        // The trailing "_" is the placeholder that the chevron span replaces, and the space keeps
        // it apart from the text.
        SpannableString str = new SpannableString(txt + " _");
        Drawable dr = AppCompatResources.getDrawable(textView.getContext(), ColorIds2.chevron);
        Drawable chevron = dr.getConstantState().newDrawable().mutate();
        // Auto-mirroring plus the explicit layout direction make the chevron flip in right-to-left
        // locales.
        chevron.setAutoMirrored(true);
        chevron.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        DrawableCompat.setTint(chevron, textView.getCurrentTextColor());
        // The chevron is sized to the text size in pixels and tinted with the current text color,
        // so it matches the text it follows.
        int size = (int) textView.getTextSize();
        chevron.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(chevron, ImageSpan.ALIGN_BASELINE);
        str.setSpan(span, str.length() - 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(str);
        // When the link flag is off, the view is disabled and drawn at 40% opacity.
        boolean enabled = Control.getInstance().pinRequired().linkEnabled();
        textView.setEnabled(enabled);
        textView.setAlpha(enabled ? 1.0f : .4f);
    }

    /**
     * The first holder is (start, end) and the second is (top, bottom). In RTL, start maps to the
     * right margin and end to the left. A null or negative value leaves that margin alone. The
     * result is true only when at least one margin changed. Parameters that are not margin
     * parameters change nothing and return false. The parameters object is edited in place.
     */
    public static boolean applyMargins(View adPlaceholder, BaseRequestHolder<Integer, Integer> marginStartEnd, BaseRequestHolder<Integer, Integer> marginTopBottom) {
        ViewGroup.LayoutParams params = adPlaceholder.getLayoutParams();
        boolean result = false;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            boolean rtl = BaseUIUtil.isRtl();
            Integer start = rtl ? marginStartEnd.getSecond() : marginStartEnd.getFirst();
            if (start != null && start > -1 && ((ViewGroup.MarginLayoutParams) params).leftMargin != start) {
                result = true;
                ((ViewGroup.MarginLayoutParams) params).leftMargin = start;
            }
            Integer end = rtl ? marginStartEnd.getFirst() : marginStartEnd.getSecond();
            if (end != null && end > -1 && ((ViewGroup.MarginLayoutParams) params).rightMargin != end) {
                result = true;
                ((ViewGroup.MarginLayoutParams) params).rightMargin = end;
            }
            Integer top = marginTopBottom.getFirst();
            if (top != null && top > -1 && ((ViewGroup.MarginLayoutParams) params).topMargin != top) {
                result = true;
                ((ViewGroup.MarginLayoutParams) params).topMargin = top;
            }

            Integer bottom = marginTopBottom.getSecond();
            if (bottom != null && bottom > -1 && ((ViewGroup.MarginLayoutParams) params).bottomMargin != bottom) {
                result = true;
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottom;
            }
        }
        return result;
    }
}
