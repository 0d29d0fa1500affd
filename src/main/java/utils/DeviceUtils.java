package utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import strings.ResourceStrings;
import util.StringUtils;

/** Device and build facts, and small text helpers (amounts with currency, inline icons). */
public class DeviceUtils {

    /** The short symbol of a contract: a future's local symbol (its month code), else its symbol. */
    public static String shortSymbol(app.contract.SecType secType, String symbol, String localSymbol) {
        if (secType == app.contract.SecType.FUTURES && StringUtils.isNotEmpty(localSymbol)) {
            return localSymbol;
        }
        return StringUtils.isNotEmpty(symbol) ? symbol : localSymbol;
    }

    public static final DeviceUtils instance = new DeviceUtils();

    /** The text in a title that stands for an inline icon (see replaceWithDrawable). */
    public static String ICON_PLACEHOLDER = " X ";

    /** A phone held upright: portrait orientation on a device that is not a tablet. */
    public static boolean isPortraitAndNotTablet(Context context) {
        return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                && !cylerel.shared.util.BaseUIUtil.isTablet(context);
    }

    public static DeviceUtils instance() {
        return instance;
    }

    /** Opens the server-sent link of the descriptor's key (links of the session); nothing when the server sent none. */
    public static void openLink(links.LinksDescriptor descriptor) {
        links.LinkItem item = descriptor == null ? null : control.LinksManager.getInstance().getLink(descriptor.linkKey());
        if (item != null) {
            app.login.AccountSession.instance().openUrl(item.url(), true);
        }
    }

    /** True for a debuggable build of the app. */
    public boolean isDebugBuild() {
        Context context = ResourceStrings.context();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Appends the action text to the title in bold. */
    public void applyActionSpan(SpannableStringBuilder text, String title, String actionText) {
        if (StringUtils.isEmpty(actionText)) {
            return;
        }
        if (text.length() > 0) {
            text.append(' ');
        }
        int start = text.length();
        text.append(actionText);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Shows the drawable in place of the icon placeholder of the title. */
    public void replaceWithDrawable(SpannableStringBuilder text, Drawable drawable, String title) {
        if (drawable == null || title == null) {
            return;
        }
        int at = title.indexOf(ICON_PLACEHOLDER);
        if (at < 0 || at + ICON_PLACEHOLDER.length() > text.length()) {
            return;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // keep the spaces around the icon
        int iconStart = at + 1;
        int iconEnd = at + ICON_PLACEHOLDER.length() - 1;
        text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), iconStart, iconEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** "12.50 USD"; the value alone without currency, "" without value. */
    /**
     * A row of an actions sheet: the icon, the title over its description, running onClick when
     * tapped while enabled (a disabled row is dimmed and takes no taps).
     */
    public static android.view.View createActionRow(Context context, int iconRes, CharSequence title, CharSequence description,
            boolean enabled, final Runnable onClick) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        android.widget.ImageView icon = new android.widget.ImageView(context);
        icon.setImageResource(iconRes);
        int size = (int) (24 * density);
        android.widget.LinearLayout.LayoutParams iconParams = new android.widget.LinearLayout.LayoutParams(size, size);
        iconParams.setMarginEnd(pad);
        row.addView(icon, iconParams);

        android.widget.LinearLayout texts = new android.widget.LinearLayout(context);
        texts.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.TextView titleView = new android.widget.TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(titleView);
        if (description != null && description.length() > 0) {
            android.widget.TextView descriptionView = new android.widget.TextView(context);
            descriptionView.setText(description);
            texts.addView(descriptionView);
        }
        row.addView(texts, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
        if (enabled && onClick != null) {
            row.setOnClickListener(v -> onClick.run());
        }
        return row;
    }

    public static String withCurrency(String currency, String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        return StringUtils.isBlank(currency) ? value : value + " " + currency;
    }

    public static String formatWithCurrency(String currency, String value) {
        return withCurrency(currency, value);
    }

    /** Market data of a condition's contract as the order condition cells and rows show it. */
    public static final class MarketDataFormatter {
        private MarketDataFormatter() {
        }

        /** The contract's symbol once its data has come in, else empty. */
        public static String format(control.Record record) {
            if (record == null || StringUtils.isNullOrEmpty(record.symbol())) {
                return "";
            }
            return record.symbol();
        }

        /** "symbol  last  change%": the contract, its last price, then the change percent coloured by its sign. */
        public static android.text.Spannable marketDataSpannable(control.Record record, Context context) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (record == null || StringUtils.isNullOrEmpty(record.lastPrice())) {
                return text;
            }
            text.append(format(record)).append("  ").append(record.lastPrice());
            String change = record.getString(fields.FieldIds.CHANGE_PERCENT);
            if (!StringUtils.isNullOrEmpty(change)) {
                text.append("  ");
                appendSigned(text, change, NumberUtils.parseDoubleOrNull(change.replace("%", "")));
            }
            return text;
        }

        /** A user metric (e.g. the daily P&L) coloured by the sign of its number. */
        public static SpannableStringBuilder userMetricSpannable(Context context, String valueString, Double valueDouble) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (!StringUtils.isNullOrEmpty(valueString)) {
                appendSigned(text, valueString, valueDouble != null ? valueDouble : NumberUtils.parseDoubleOrNull(valueString));
            }
            return text;
        }

        private static void appendSigned(SpannableStringBuilder text, String value, Double number) {
            int start = text.length();
            text.append(value);
            if (number != null && number != 0) {
                text.setSpan(new android.text.style.ForegroundColorSpan(number > 0 ? 0xFF2E7D32 : 0xFFC62828),
                        start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** The colour a trade or order side is shown in: buy blue, sell (and short sell) red, else the primary text colour. */
    public static int getSideColor(Character side, Context context) {
        int attr = side == null ? cylerel.app.R.attr.primary_text
                : side == 'B' ? cylerel.app.R.attr.buy_blue_100
                : side == 'S' || side == 'T' ? cylerel.app.R.attr.common_red_100
                : cylerel.app.R.attr.primary_text;
        return cylerel.shared.util.BaseUIUtil.getThemeColor(context, attr);
    }

    /** The first line of a contract row: its symbol, else its underlying's name. */
    public static String primaryLabel(control.ContractInfo record) {
        String symbol = record.symbol();
        return StringUtils.isEmpty(symbol) ? record.getString(fields.FieldIds.UNDERLYING) : symbol;
    }

    /** A contract row's label: the primary part in bold, then the secondary part. */
    public static CharSequence buildLabel(String primary, String secondary, Context context) {
        SpannableStringBuilder label = new SpannableStringBuilder();
        if (!StringUtils.isEmpty(primary)) {
            label.append(primary);
            label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!StringUtils.isEmpty(secondary)) {
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(secondary);
        }
        return label;
    }

    /** The exchange line of a contract row: its exchange, else its listing exchange. */
    public static String tertiaryLabel(control.ContractInfo record, Context context) {
        String exchange = record.exchange();
        return StringUtils.isEmpty(exchange) ? record.listingExchange() : exchange;
    }

    /** An order's description in its side's colour (buy blue, sell red); other sides as they are. */
    public static CharSequence formatDescription(Context context, String description, control.OrderSide side) {
        if (side == null || !(side.isBuy() || side.isSell())) {
            return description;
        }
        int color = cylerel.shared.util.BaseUIUtil.getColorFromAttr(context, side.isBuy() ? cylerel.app.R.attr.buy_blue_100 : cylerel.app.R.attr.common_red_100);
        SpannableStringBuilder text = new SpannableStringBuilder(description);
        text.setSpan(new android.text.style.ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
