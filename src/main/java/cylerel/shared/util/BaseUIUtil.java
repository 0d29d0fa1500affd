package cylerel.shared.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextUtilsCompat;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.Consumer;

import strings.ResourceStrings;
import util.StringUtils;

/**
 * UI helpers shared by all screens: visibility, view lookup, theme colours, screen metrics,
 * the UI thread, keyboard, simple dialogs and display text.
 */
public class BaseUIUtil {

    public static final String PACKAGE_NAME = "cylerel.app";
    public static final String APP_PACKAGE = PACKAGE_NAME;
    public static String packageName = PACKAGE_NAME;

    public static boolean hotKeysDisabled;
    public static boolean hotKeysFailed;
    public static volatile boolean isUiBlocked;
    public static volatile boolean isBlocked;
    public static boolean s_simulateCollapseAll;

    /** Most notifications kept in the notification area at once. */
    public static final int MAX_NOTIFICATIONS = 5;
    /** Counters above this show as "99+". */
    public static final int MAX_COUNTER = 99;

    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    private static boolean s_tabletLayout;
    private static float s_density = -1;

    public enum DebitCreditTip {
        NONE, DEBIT, CREDIT
    }

    private BaseUIUtil() {
    }

    // ---- visibility ----

    /**
     * Places a dialog's window next to the anchor view, inside the container: below the anchor
     * when it fits, else above it, kept paddingPx from the container's edges. width is the
     * window's width in px or a LayoutParams constant (-2 = WRAP_CONTENT).
     */
    public static void positionWindow(android.view.Window window, View anchor, int width, android.view.ViewGroup container, int paddingPx) {
        if (window == null) {
            return;
        }
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        if (anchor != null && container != null) {
            int[] a = new int[2];
            int[] c = new int[2];
            anchor.getLocationOnScreen(a);
            container.getLocationOnScreen(c);
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            int left = Math.max(c[0] + paddingPx, Math.min(a[0], c[0] + container.getWidth() - paddingPx));
            int below = a[1] + anchor.getHeight();
            int containerBottom = c[1] + container.getHeight() - paddingPx;
            lp.x = left;
            View decor = window.getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(width > 0 ? width : container.getWidth(), width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            lp.y = below < containerBottom ? below : Math.max(c[1] + paddingPx, a[1] - decor.getMeasuredHeight());
        }
        window.setAttributes(lp);
    }

    /** The windows of the dialogs now shown (DismissSafeDialog reports them). */
    public static final java.util.List<java.lang.ref.WeakReference<View>> s_shownDialogs = new java.util.ArrayList<>();

    /** A dialog's window (its decor view) was shown. */
    public static void onDialogShow(View dialogDecor) {
        synchronized (s_shownDialogs) {
            s_shownDialogs.add(new java.lang.ref.WeakReference<>(dialogDecor));
        }
    }

    /** A dialog's window (its decor view) is about to be dismissed. */
    public static void onDialogHide(View dialogDecor) {
        synchronized (s_shownDialogs) {
            java.util.Iterator<java.lang.ref.WeakReference<View>> it = s_shownDialogs.iterator();
            while (it.hasNext()) {
                View v = it.next().get();
                if (v == null || v == dialogDecor) {
                    it.remove();
                }
            }
        }
    }

    /** The text with the first letter of each word upper-cased (titles made of names and dates). */
    public static CharSequence toTitleText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            b.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return b.toString();
    }

    /** Shows the "Simulated" watermark while the session trades on the paper (simulated) server. */
    public static void setupSimulatedTradingWatermark(TextView watermark) {
        if (watermark == null) {
            return;
        }
        control.Control session = control.Control.getInstance();
        boolean simulated = session != null && session.isSimulated();
        if (simulated) {
            watermark.setText(cylerel.app.R.string.SIMULATED);
        }
        setVisible(watermark, simulated);
    }

    /** The toolbar's navigation button: the root's (menu) on a navigation root, else the leaf's. */
    public static void setupNavigation(cylerel.shared.ui.TwsToolbar toolbar, boolean isNavigationRoot, cylerel.shared.ui.TwsToolbar.NavDefaultDrawable leafType) {
        if (toolbar != null) {
            toolbar.setNavigationType(isNavigationRoot ? cylerel.shared.ui.TwsToolbar.rootNavigationType() : leafType);
        }
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setVisible(boolean visible, View view) {
        setVisible(view, visible);
    }

    /**
     * Width in pixels the P&L cell needs for its text at the given text size (the unrealized P&L
     * column's getColumnWidth); the trading class does not change it.
     */
    public static int getPnlColor(String tradingClass, String text, float textSize) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(textSize);
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * The screens show the floating action button when the session has GFIS (the quotes' fake row
     * hides its FAB placeholder otherwise); lists keep a placeholder under their last row for it.
     */
    public static boolean isFabShown() {
        return control.Control.instance().features().gfisEnabled();
    }

    /**
     * Shows the disclaimer link when the brand requires a disclaimer; a click opens url (null: the
     * partner disclaimer page).
     */
    public static void bindDisclaimerLink(TextView link, String url) {
        if (link == null) {
            return;
        }
        boolean required = control.ControlFlags.isDisclaimerRequired();
        setVisible(link, required);
        link.setOnClickListener(required
                ? v -> openUrl(v.getContext(), url != null ? url : LinksUtils.getPartnerDisclaimerUrl())
                : null);
    }

    /** The list draws no dividers between its rows. */
    public static void removeListDivider(android.widget.ListView list) {
        list.setDivider(null);
        list.setDividerHeight(0);
    }

    /**
     * Sizes a list that sits inside a scrolling screen to the height of all its rows (it does not
     * scroll itself); with notify, the adapter redraws its rows first.
     */
    public static void updateListHeight(android.widget.BaseAdapter adapter, android.widget.ListView list, boolean notify) {
        if (adapter == null || list == null) {
            return;
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
        int width = View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0),
                list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, null, list);
            row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        height += list.getDividerHeight() * Math.max(count - 1, 0) + list.getPaddingTop() + list.getPaddingBottom();
        android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
        if (params != null) {
            params.height = height;
            list.setLayoutParams(params);
        }
    }

    public static void setVisibleOrGone(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setViewVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibilityFlag(View view, boolean visible) {
        setVisible(view, visible);
    }

    /**
     * Binds a list to its screen's content: the list shows the adapter (set when it has another
     * one) and, when the content has an R.id.empty_view, that view stands in for the list while
     * the adapter has no rows.
     */
    public static void bindContentViews(View content, android.widget.ListView list, android.widget.ListAdapter adapter) {
        if (list == null) {
            return;
        }
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
        View empty = content != null ? content.findViewById(cylerel.app.R.id.empty_view) : null;
        if (empty != null) {
            list.setEmptyView(empty);
        }
    }

    public static void setVisibility(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setContentVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void showOrHide(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void showView(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void N3(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void showIf(boolean visible, View view) {
        setVisible(view, visible);
    }

    public static void setVisibleIf(boolean visible, View view) {
        setVisible(view, visible);
    }

    public static void setShown(boolean visible, View view) {
        setVisible(view, visible);
    }

    public static void showViews(boolean visible, View... views) {
        for (View v : views) {
            setVisible(v, visible);
        }
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Enables or disables the view and, for a group, all its children. */
    public static void setEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** Shows the text, or hides the view when the text is empty. */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        setVisible(view, !TextUtils.isEmpty(text));
    }

    public static void setTextOrGone(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /** A view that carries a text (a banner): shown only while there is text. */
    public static void setVisibilityForText(View view, CharSequence text) {
        if (view instanceof TextView) {
            setVisibilityForText((TextView) view, text);
        } else if (view != null) {
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public static void setVisibilityForText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /**
     * The exchange shown next to a contract's symbol: its listing exchange, else its primary
     * exchange, else the exchange of its conid.
     */
    public static String getExchangeForDisplay(Context context, String listingExchange, String exchange, String secType, String primaryExchange) {
        if (StringUtils.isNotEmpty(listingExchange)) {
            return listingExchange;
        }
        if (StringUtils.isNotEmpty(primaryExchange)) {
            return primaryExchange;
        }
        return exchange;
    }

    public static void setExtPosHolderText(TextView view, String text) {
        setTextOrHide(view, text);
    }

    public static void updateText(TextView view, CharSequence text) {
        if (view != null && !TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }

    /** Sets the row view's layout width. */
    public static void setRowWidth(View row, int width) {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            row.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (params.width != width) {
            params.width = width;
            row.setLayoutParams(params);
        }
    }

    public static void strikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void clearStrikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // ---- view lookup ----

    public static View findView(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    public static View findChild(View root, int id) {
        return findView(root, id);
    }

    public static View findChildView(View root, int id) {
        return findView(root, id);
    }

    public static View F0(View root, int id) {
        return findView(root, id);
    }

    public static TextView findTextView(View root, int id) {
        return (TextView) findView(root, id);
    }

    /** The nearest ancestor (or the view itself) with the id, or null. */
    public static View findParentById(View view, int id) {
        View current = view;
        while (current != null) {
            if (current.getId() == id) {
                return current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /** Runs the action on the child with the id, when there is one. */
    public static void withChildView(View root, int id, Consumer<View> action) {
        View child = findView(root, id);
        if (child != null) {
            action.accept(child);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> void applyToView(View root, int id, Consumer<T> action) {
        View child = findView(root, id);
        if (child != null) {
            action.accept((T) child);
        }
    }

    // ---- test automation and accessibility ----

    /** Sets the automation id (and the text of textResId, when given, as content description). */
    public static void setAutomationId(View view, Integer textResId, String automationId) {
        if (view == null) {
            return;
        }
        if (textResId != null) {
            view.setContentDescription(ResourceStrings.getString(textResId));
        }
        setTestId(view, automationId);
    }

    public static void setAccessibilityId(View view, Integer textResId, String automationId) {
        setAutomationId(view, textResId, automationId);
    }

    public static void setTestId(View view, CharSequence automationId) {
        if (view != null && automationId != null) {
            view.setTag(cylerel.app.R.id.automation_id, automationId.toString());
        }
    }

    /** The accessible text is the shown value; the automation id names the cell. */
    public static void setDescription(View view, String text, String automationId) {
        if (view == null) {
            return;
        }
        view.setContentDescription(text);
        setTestId(view, automationId);
    }

    public static void setTestTag(View view, String text, String automationId) {
        setDescription(view, text, automationId);
    }

    public static void setAutomationTag(View view, String text, String automationId) {
        setDescription(view, text, automationId);
    }

    public static void setAccessibleText(View view, String text, String automationId) {
        setDescription(view, text, automationId);
    }

    public static void setupAccessibility(TextView view, String text, String automationId) {
        setDescription(view, text, automationId);
    }

    public static void initTextView(TextView view, CharSequence text, String automationId) {
        if (view == null) {
            return;
        }
        if (text != null) {
            view.setText(text);
        }
        setTestId(view, automationId);
    }

    public static void h(TextView view, String automationId, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        setTestId(view, automationId);
    }

    // ---- colours ----

    /** A colour from an attribute id (resolved in the theme) or a colour resource id. */
    public static int getThemeColor(Context context, int id) {
        Resources res = context.getResources();
        String type;
        try {
            type = res.getResourceTypeName(id);
        } catch (Resources.NotFoundException e) {
            type = "attr";
        }
        if (!"attr".equals(type)) {
            return ContextCompat.getColor(context, id);
        }
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(id, value, true)) {
            return Color.TRANSPARENT;
        }
        if (value.resourceId != 0 && value.type != TypedValue.TYPE_INT_COLOR_ARGB8 && value.type != TypedValue.TYPE_INT_COLOR_RGB8
                && value.type != TypedValue.TYPE_INT_COLOR_ARGB4 && value.type != TypedValue.TYPE_INT_COLOR_RGB4) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    public static int getThemeColor(View view, int id) {
        return getThemeColor(view.getContext(), id);
    }

    /** A number text that is below zero (starts with a minus sign once trimmed). */
    public static boolean isNegative(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        return t.startsWith("-") || t.startsWith("\u2212");
    }

    /**
     * The colour of a change (its text, else its percentage): the theme's negative colour below
     * zero, its positive colour above, the primary text colour for zero or no change.
     */
    public static int getChangeColor(String changeValue, String changeText, Context context) {
        String text = StringUtils.isNotEmpty(changeText) ? changeText : changeValue;
        if (StringUtils.isEmpty(text)) {
            return getAttrColor(context, android.R.attr.textColorPrimary);
        }
        if (isNegative(text)) {
            return getAttrColor(context, cylerel.app.R.attr.negative);
        }
        String digits = text.replaceAll("[^0-9.]", "");
        boolean zero = digits.isEmpty() || digits.replace(".", "").replace("0", "").isEmpty();
        return zero ? getAttrColor(context, android.R.attr.textColorPrimary) : getAttrColor(context, cylerel.app.R.attr.positive);
    }

    /** The colour of a signed value as shown (e.g. a P&L): negative, positive or primary text for zero/none. */
    public static int getColorForValue(String value, Context context) {
        return getChangeColor(value, null, context);
    }

    public static int getAttrColor(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int getAttrColor(View view, int id) {
        return getThemeColor(view.getContext(), id);
    }

    public static int getViewAttrColor(View view, int id) {
        return getThemeColor(view.getContext(), id);
    }

    public static int getColorFromAttr(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int getColorFromAttribute(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int getColorFromTheme(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int resolveColorAttr(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int resolveColor(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int resolveColor(View view, int id) {
        return getThemeColor(view.getContext(), id);
    }

    public static int getColor(Context context, int id) {
        return getThemeColor(context, id);
    }

    public static int getAccentColor(View view) {
        return getThemeColor(view.getContext(), android.R.attr.colorAccent);
    }

    public static int getHighlightColor(Context context) {
        return getThemeColor(context, android.R.attr.colorAccent);
    }

    public static ColorStateList getThemedColorStateList(Context context, int id) {
        String type = context.getResources().getResourceTypeName(id);
        if ("attr".equals(type)) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(id, value, true);
            return value.resourceId != 0 ? AppCompatResources.getColorStateList(context, value.resourceId) : ColorStateList.valueOf(value.data);
        }
        return AppCompatResources.getColorStateList(context, id);
    }

    /** "#RRGGBB" for a colour. */
    public static String toHtmlColor(int color) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    // ---- screen ----

    /** Views lay out by their clip bounds: optical bounds layout exists from API 18 on. */
    public static boolean useClipBounds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int screenHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int getTableWidth(Context context) {
        return getScreenWidth(context);
    }

    /** The peek height of a bottom sheet: half the screen. */
    public static int getPeekHeight(Context context) {
        return getScreenHeight(context) / 2;
    }

    public static int getDefaultPadding(Context context) {
        return Math.round(16 * getDisplayMetrics(context).density);
    }

    public static float getDensity() {
        return s_density > 0 ? s_density : Resources.getSystem().getDisplayMetrics().density;
    }

    public static void setDensity(float density) {
        s_density = density;
    }

    public static float getScaledDensity() {
        return Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float dp(int dp) {
        return dp * getDensity();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    public static int convertDpToPx(int dp) {
        return dpToPx(dp);
    }

    /** How many table rows fit the height (a row is 48dp); with partial a cut row counts. */
    public static int visibleRowsCount(int heightPx, boolean partial) {
        int rowHeight = dpToPx(48);
        if (rowHeight <= 0) {
            return 0;
        }
        return partial ? (heightPx + rowHeight - 1) / rowHeight : heightPx / rowHeight;
    }

    public static void setTabletLayout(boolean tablet) {
        s_tabletLayout = tablet;
    }

    public static boolean isTablet() {
        return s_tabletLayout;
    }

    public static boolean isTablet(Context context) {
        return s_tabletLayout || isLargeScreen(context);
    }

    public static boolean isAlternateLayout() {
        return s_tabletLayout;
    }

    public static String getDeviceType() {
        return s_tabletLayout ? "tablet" : "phone";
    }

    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isPortraitMode() {
        return Resources.getSystem().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int smallestWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isLargeScreen(Context context) {
        return smallestWidthDp(context) >= 600;
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static boolean isSmallScreen(Context context) {
        return smallestWidthDp(context) < 360;
    }

    public static boolean isMobile(Context context) {
        return !isLargeScreen(context);
    }

    // ---- UI thread ----

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs now when on the UI thread, else posts to it. */
    public static void runOnUiThread(Runnable r) {
        if (isUiThread()) {
            r.run();
        } else {
            s_uiHandler.post(r);
        }
    }

    /**
     * A message at the bottom of the screen over view (the activity's coordinator): a confirmation
     * shows briefly, a failure stays longer.
     */
    public static void showSnackBar(Activity activity, View view, String message, boolean success) {
        if (activity == null || view == null || message == null) {
            return;
        }
        com.google.android.material.snackbar.Snackbar.make(view, message,
                success ? com.google.android.material.snackbar.Snackbar.LENGTH_SHORT : com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    /** Always posts to the UI thread (runs after the current work). */
    public static void post(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void postOnUi(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void postToUi(Runnable r) {
        s_uiHandler.post(r);
    }

    /** Fails when called off the UI thread. */
    public static void checkMainThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("Must be called on the UI thread, not " + Thread.currentThread().getName());
        }
    }

    public static void checkThread() {
        checkMainThread();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- keyboard ----

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        hideSoftKeyboard(activity, focus.getWindowToken());
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideSoftKeyboard(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideSoftKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---- dialogs ----

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createAlertBuilder(Activity activity) {
        return createDialogBuilder(activity);
    }

    /** A yes/no question: the buttons (string ids) run their actions (either may be null) and close it. */
    public static Dialog createConfirmDialog(Context context, String message, int positiveTextId, int negativeTextId,
            Runnable onPositive, Runnable onNegative, String title) {
        AlertDialog.Builder builder = createDialogBuilder(context).setTitle(title)
                .setPositiveButton(positiveTextId, (dialog, which) -> {
                    if (onPositive != null) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeTextId, (dialog, which) -> {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                });
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }
        return builder.create();
    }

    private static DialogRunnableListener onHide(Runnable r) {
        return new DialogRunnableListener(r);
    }

    /** Runs the action (when given) once the dialog goes away. */
    private static final class DialogRunnableListener implements android.content.DialogInterface.OnDismissListener {
        private final Runnable m_action;

        DialogRunnableListener(Runnable action) {
            m_action = action;
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            if (m_action != null) {
                m_action.run();
            }
        }
    }

    /** A message with an OK button; onHide runs when it is closed. */
    public static Dialog createMessageDialog(Activity activity, CharSequence message, Runnable onHide) {
        AlertDialog dialog = createDialogBuilder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(onHide(onHide));
        return dialog;
    }

    public static Dialog createMessageDialog(Activity activity, int messageId, Runnable onHide) {
        return createMessageDialog(activity, ResourceStrings.getString(messageId), onHide);
    }

    /** Like a message dialog, with the text selectable (e.g. a URL). */
    public static Dialog createTextDialog(Activity activity, String text, Runnable onHide) {
        TextView view = new TextView(activity);
        int pad = getDefaultPadding(activity);
        view.setPadding(pad, pad, pad, pad);
        view.setTextIsSelectable(true);
        view.setText(text);
        AlertDialog dialog = createDialogBuilder(activity).setView(view).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(onHide(onHide));
        return dialog;
    }

    /**
     * A message under a title, with a positive button and (negativeId not 0) a negative one; each
     * runs its action (when given).
     */
    public static Dialog createMessageDialog(Activity activity, String message, int positiveId, int negativeId,
                                             Runnable positiveAction, Runnable negativeAction, String title) {
        AlertDialog.Builder builder = createDialogBuilder(activity).setMessage(message)
                .setPositiveButton(positiveId, (d, w) -> { if (positiveAction != null) positiveAction.run(); });
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, (d, w) -> { if (negativeAction != null) negativeAction.run(); });
        }
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /** A question with yes/no buttons; each runs its action (when given). */
    public static Dialog createQuestionDialog(Activity activity, CharSequence message, int positiveId, int negativeId,
                                              Runnable positiveAction, Runnable negativeAction) {
        return createDialogBuilder(activity).setMessage(message)
                .setPositiveButton(positiveId, (d, w) -> { if (positiveAction != null) positiveAction.run(); })
                .setNegativeButton(negativeId, (d, w) -> { if (negativeAction != null) negativeAction.run(); })
                .create();
    }

    /**
     * A dialog with the message and the words of ButtonsDialogState: the negative, the neutral and the positive button's
     * (Integer.MAX_VALUE as the positive one: no positive button).
     */
    public static Dialog createButtonsDialog(Activity activity, String message, int negativeId, int neutralId, int positiveId,
                                             Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        AlertDialog.Builder builder = createDialogBuilder(activity).setMessage(message)
                .setNegativeButton(negativeId, (d, w) -> { if (negativeAction != null) negativeAction.run(); })
                .setNeutralButton(neutralId, (d, w) -> { if (neutralAction != null) neutralAction.run(); });
        if (positiveId != Integer.MAX_VALUE) {
            builder.setPositiveButton(positiveId, (d, w) -> { if (positiveAction != null) positiveAction.run(); });
        }
        return builder.create();
    }

    /** An error with a title and details; OK closes it. */
    public static Dialog createErrorDialog(Activity activity, int dialogId, utils.ErrorDialogData data) {
        AlertDialog dialog = createDialogBuilder(activity).setTitle(data.title).setMessage(data.details)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setCancelable(data.cancelable);
        return dialog;
    }

    /**
     * The result message of a request: OK runs the action; with a link, a second button opens it.
     * With onDismiss the dialog can be cancelled and onDismiss runs when it goes away, without it
     * only OK closes it.
     */
    public static Dialog createResultDialog(Activity activity, int dialogId, utils.MessageLink message, Runnable action, Runnable onDismiss) {
        AlertDialog.Builder builder = createDialogBuilder(activity).setMessage(formatMessage(message.getMessage()))
                .setPositiveButton(android.R.string.ok, (d, w) -> { if (action != null) action.run(); });
        if (!StringUtils.isBlank(message.getUrl())) {
            builder.setNeutralButton(cylerel.app.R.string.learn_more, (d, w) -> openUrl(activity, message.getUrl()));
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(onDismiss != null);
        if (onDismiss != null) {
            dialog.setOnDismissListener(onHide(onDismiss));
        }
        return dialog;
    }

    /** The text after the prefix; empty when there is no text. */
    public static String withPrefix(String prefix, String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        return prefix != null ? prefix + text : text;
    }

    /** The label of a contract shown apart from its description: the exchange it trades on. */
    public static String getRecordLabel(Context context, control.Record record) {
        if (record == null) {
            return null;
        }
        String exchange = record.getListingExchange();
        return StringUtils.isNotEmpty(exchange) ? exchange : record.getExchange();
    }

    /** The label before a special order's type: its external position holder, else its secondary label. */
    public static String getOrderLabel(Context context, orders.OrderRecord2 order) {
        if (order == null) {
            return null;
        }
        String holder = order.getExternalPositionHolder();
        return StringUtils.isNotEmpty(holder) ? holder : order.getSecondaryLabel();
    }

    /** The impact app's lists: rows are separated by their own separator views, not list dividers. */
    public static void setupImpactList(android.widget.ListView list) {
        if (list != null) {
            removeListDivider(list);
        }
    }

    /** An intent starting cls with the extras. */
    /**
     * How current a record's quote is, for the price panels: 0 real-time, 1 delayed, 2 frozen, 3 no
     * market data. Read from the record's market data availability (its first letter: R
     * real-time, D delayed, Z frozen, N none), else from the quote info text.
     */
    public static int getQuoteLevel(control.Record record, String quoteInfo, boolean forSnapshot) {
        String availability = record != null ? record.marketDataAvailability() : null;
        String code = availability != null && !availability.trim().isEmpty() ? availability.trim() : quoteInfo;
        if (code == null || code.trim().isEmpty()) {
            return forSnapshot ? 2 : 0;
        }
        switch (Character.toUpperCase(code.trim().charAt(0))) {
            case 'D':
                return 1;
            case 'Z':
                return 2;
            case 'N':
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The market state of a record's data as the contract details market fields colour it: 5 halted (the HALTED
     * field set), else from its quote level (getQuoteLevel with that availability code): 1 delayed, 6 frozen,
     * 3 no market data, 0 real-time.
     */
    public static int getMarketDataState(control.Record record, String availability, boolean forSnapshot) {
        String halted = record != null ? record.getString(fields.FieldIds.HALTED) : null;
        if (halted != null && !halted.trim().isEmpty() && !"0".equals(halted.trim()) && !"false".equalsIgnoreCase(halted.trim())) {
            return 5;
        }
        switch (getQuoteLevel(record, availability, forSnapshot)) {
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /** A price type (quote level, getQuoteLevel) is labelled when the data is not real-time. */
    public static boolean isPriceTypeVisible(int quoteLevel) {
        return quoteLevel > 0;
    }

    /** The label of a price type (quote level): delayed, frozen (snapshot) or no market data; null for real-time. */
    public static String getPriceTypeLabel(int quoteLevel, boolean forSnapshot) {
        return marketDataIndicatorDescription(marketDataIndicatorIcon(quoteLevel), forSnapshot);
    }

    /**
     * The market data indicator icon of a quote level (getQuoteLevel): none (0) for real-time data, else the
     * delayed, frozen or no-market-data icon.
     */
    public static int marketDataIndicatorIcon(int quoteLevel) {
        switch (quoteLevel) {
            case 1:
                return cylerel.app.R.drawable.p2_md_delayed;
            case 2:
                return cylerel.app.R.drawable.p2_md_frozen;
            case 3:
                return cylerel.app.R.drawable.p2_md_none;
            default:
                return 0;
        }
    }

    /**
     * What a market data indicator icon (marketDataIndicatorIcon) stands for, as its content description; for a
     * snapshot the frozen icon reads as snapshot data (getQuoteLevel's level for a snapshot without a code).
     */
    public static String marketDataIndicatorDescription(int iconId, boolean forSnapshot) {
        if (iconId == cylerel.app.R.drawable.p2_md_delayed) {
            return ResourceStrings.getString(cylerel.app.R.string.p2_md_delayed);
        }
        if (iconId == cylerel.app.R.drawable.p2_md_frozen) {
            return ResourceStrings.getString(forSnapshot ? cylerel.app.R.string.p2_md_snapshot : cylerel.app.R.string.p2_md_frozen);
        }
        if (iconId == cylerel.app.R.drawable.p2_md_none) {
            return ResourceStrings.getString(cylerel.app.R.string.p2_md_none);
        }
        return null;
    }

    /**
     * The second, smaller line of a record's symbol (TwsUiUtils.buildSizedTwoPartText) for a contract routed to
     * an exchange of its own (TwsUiUtils.isEligibleForRecord): that exchange.
     */
    public static String recordSubtitle(Context context, control.Record record) {
        return record != null ? StringUtils.nullToEmpty(record.getExchange()) : "";
    }

    /** Opens a link the server sent (an sso: page or a web address) from the screen. */
    public static boolean openLink(android.app.Activity activity, String link) {
        return activity != null && link != null && navigation.AccountNavigator.openLink(activity, link);
    }

    /** An intent for the screen class, without extras. */
    public static Intent createIntent(Context context, Class<?> cls) {
        return createIntent(context, cls, null);
    }

    public static Intent createIntent(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /** Asks to cancel all orders; the callback runs on yes. */
    public static Dialog createCancelAllDialog(Runnable cancelAll, Activity activity) {
        return createQuestionDialog(activity, ResourceStrings.getString(cylerel.app.R.string.CANCEL_ALL_ORDERS),
                android.R.string.yes, android.R.string.no, cancelAll, null);
    }

    // ---- text ----

    @SuppressWarnings("deprecation")
    /** An underlying's symbol inside right-to-left text: kept in its own direction (wrapped for bidi). */
    public static CharSequence formatUnderlying(CharSequence underlying) {
        return underlying == null ? null : BidiFormatter.getInstance().unicodeWrap(underlying);
    }

    /** The text as one link (a URLSpan over all of it; a LinkTextView runs its link callback on a tap). */
    public static Spanned createLinkSpan(String text) {
        SpannableString span = new SpannableString(text != null ? text : "");
        span.setSpan(new android.text.style.URLSpan(""), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Shows the text in a popup under the anchor (a tap outside closes it) and returns it; the popup's
     * content view is the TextView holding the text (links in it can be tapped).
     */
    public static android.widget.PopupWindow showTooltip(View anchor, CharSequence text) {
        TextView textView = new TextView(anchor.getContext());
        int padding = (int) (12 * anchor.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        android.widget.PopupWindow popup = new android.widget.PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        return popup;
    }

    public static Spanned fromHtml(String html) {
        String text = html == null ? "" : html;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
    }

    public static Spanned toHtml(String html) {
        return fromHtml(html);
    }

    public static Spanned parseHtml(String html) {
        return fromHtml(html);
    }

    /** Text with markup is shown as HTML, plain text as it is. */
    public static CharSequence formatMessage(String text) {
        if (text == null) {
            return "";
        }
        return text.contains("<") && text.contains(">") ? fromHtml(text.replace("\n", "<br/>")) : text;
    }

    public static SpannableString toSpannable(CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }

    /** The text without HTML markup. */
    public static CharSequence stripFormatting(String text) {
        return text == null ? "" : fromHtml(text).toString();
    }

    /** Text for display: wrapped for the text direction of the locale (numbers keep LTR in RTL). */
    public static CharSequence toDisplayText(CharSequence text) {
        if (text == null) {
            return "";
        }
        return isRtl() ? BidiFormatter.getInstance().unicodeWrap(text) : text;
    }

    public static CharSequence toToolbarTitle(CharSequence title) {
        return title == null ? "" : title.toString().trim();
    }

    /** Appends the separator when the builder already holds text. */
    public static StringBuilder appendSeparator(StringBuilder sb, String separator) {
        if (sb.length() > 0) {
            sb.append(separator);
        }
        return sb;
    }

    /** The URL without its query and fragment (they may carry tokens). */
    public static String urlForLog(String url) {
        if (url == null) {
            return null;
        }
        int cut = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) cut = q;
        if (h >= 0 && h < cut) cut = h;
        return cut < url.length() ? url.substring(0, cut) + "?..." : url;
    }

    /** The text without control characters, trimmed. */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    public static String normalize(String text) {
        return StringUtils.normalize(text);
    }

    /** Runs of white space become one space. */
    public static String normalizeSpaces(String text) {
        return text == null ? "" : text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    public static String normalizeNumber(String text) {
        return StringUtils.normalizeNumber(text);
    }

    public static String normalizeNumberText(String text) {
        return StringUtils.normalizeNumber(text);
    }

    /** Keeps digits, sign, decimal point, comma and exponent of number input. */
    public static String cleanNumberInput(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == ',' || c == 'E' || c == 'e') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String cleanNumber(String text) {
        return StringUtils.normalizeNumber(cleanNumberInput(text));
    }

    /** The number in the text (grouping and spaces ignored); NumberFormatException when none. */
    public static Number parseNumber(String text) {
        return new BigDecimal(cleanNumber(text));
    }

    public static double parseDouble(String text) {
        if (StringUtils.isBlank(text)) {
            return 0;
        }
        try {
            return parseNumber(text).doubleValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double R2(String text) {
        return parseDouble(text);
    }

    public static double R2(double value) {
        return value;
    }

    /**
     * A value as a table cell shows it: empty for none, a number with grouping separators and
     * the decimals it has, anything else as its text.
     */
    public static String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(value instanceof BigDecimal ? Math.max(0, ((BigDecimal) value).scale())
                    : value instanceof Double || value instanceof Float ? 8 : 0);
            return format.format(value);
        }
        return value.toString();
    }

    /**
     * The symbol a chosen contract is shown with: an option or warrant as "SYMBOL EXPIRY STRIKE
     * RIGHT" (the parts there are), a future as its local symbol (else "SYMBOL EXPIRY"), anything
     * else as its symbol (its local symbol when it has none).
     */
    public static String formatSymbol(String conidEx, app.contract.SecType secType, String localSymbol, String symbol,
            String expiry, String strike, String right) {
        String[] parts;
        if (app.contract.SecType.isDerivative(secType)) {
            parts = new String[] {symbol, expiry, strike, right};
        } else if (secType == app.contract.SecType.FUTURES) {
            if (StringUtils.isNotEmpty(localSymbol)) {
                return localSymbol;
            }
            parts = new String[] {symbol, expiry};
        } else {
            return StringUtils.isNotEmpty(symbol) ? symbol : StringUtils.notNull(localSymbol);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** As formatSymbol(String), keeping a styled text's styles (a symbol with its description in smaller text). */
    public static CharSequence formatSymbol(CharSequence symbol) {
        if (symbol == null || symbol instanceof String) {
            return formatSymbol((String) symbol);
        }
        return symbol;
    }

    /** The trade's side (BUY/SELL ...) in the view, in the side's colour; hidden when the trade has no side. */
    public static void showSide(android.widget.TextView view, Character side) {
        if (view == null) {
            return;
        }
        control.OrderSide orderSide = side != null ? control.OrderSide.fromCode(side) : null;
        if (orderSide == null || orderSide.getDisplayName() == null || orderSide.getDisplayName().isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(orderSide.getDisplayName());
        view.setTextColor(utils.DeviceUtils.getSideColor(side, view.getContext()));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The detail line of a contract row: its sec type (none for an unknown one), where it trades (the
     * exchange's display name, else the currency), its contract info and its trading class, the parts
     * there are, joined with spaces.
     */
    public static CharSequence buildContractDetails(Context context, app.contract.SecType secType, String exchangeOrCurrency,
                                                    String contractInfo, String tradingClass) {
        StringBuilder sb = new StringBuilder();
        if (secType != null && secType != app.contract.SecType.UNKNOWN) {
            appendPart(sb, secType.getDisplayName());
        }
        appendPart(sb, exchangeOrCurrency);
        appendPart(sb, contractInfo);
        appendPart(sb, tradingClass);
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (part != null && !part.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part.trim());
        }
    }

    /** The detail line of a position row: the position's extended description ("" when it has none). */
    public static CharSequence buildPositionDetails(Context context, portfolio.Position position) {
        String details = position instanceof portfolio.PortfolioPosition ? ((portfolio.PortfolioPosition) position).getDetails() : null;
        return details != null ? details : "";
    }

    /** A trade's contract as its details show it: the contract description, else its description, else its name. */
    public static CharSequence getTradeDescription(Context context, dc.TradeDetails details) {
        if (details == null) {
            return "";
        }
        String text = details.getContractDescription();
        if (StringUtils.isEmpty(text)) {
            text = details.getDescription();
        }
        if (StringUtils.isEmpty(text)) {
            text = details.getName();
        }
        return text != null ? text : "";
    }

    /** A symbol as a header shows it: trimmed, one line (no breaks inside it); "" for none. */
    public static String formatSymbol(String symbol) {
        return symbol == null ? "" : symbol.trim().replace(' ', '\u00A0');
    }

    /**
     * A flag field's text as a column shows it: empty when the flag is absent or off ("0", "N",
     * "false"), else the server's text, trimmed.
     */
    public static String formatFlag(String flag) {
        String text = flag == null ? "" : flag.trim();
        return "0".equals(text) || "N".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? "" : text;
    }

    /**
     * The symbol screens opened for a contract show: the symbol (the conidExchange text when there
     * is none), the pair "SYM.CUR" for forex, the local symbol of a derivative when it differs,
     * "@" the primary exchange of a stock, and " CFD" for a CFD.
     */
    public static String buildFullSymbol(String conidExchange, app.contract.SecType secType, String symbol, String localSymbol,
            String primaryExchange, String currency, boolean isCfd) {
        StringBuilder sb = new StringBuilder(StringUtils.isNotEmpty(symbol) ? symbol : StringUtils.isNotEmpty(conidExchange) ? conidExchange : "");
        if (app.contract.SecType.FOREX == secType && StringUtils.isNotEmpty(currency) && sb.indexOf(".") < 0) {
            sb.append('.').append(currency);
        }
        if (app.contract.SecType.isDerivative(secType) && StringUtils.isNotEmpty(localSymbol) && !localSymbol.equals(symbol)) {
            sb.append(' ').append(localSymbol);
        }
        if (app.contract.SecType.STOCK == secType && StringUtils.isNotEmpty(primaryExchange)) {
            sb.append('@').append(primaryExchange);
        }
        if (isCfd) {
            sb.append(" CFD");
        }
        return sb.toString();
    }

    /**
     * The symbol a contract is shown under when it is picked: the symbol (the conidExchange text
     * when there is none); a derivative adds its expiry, strike and right ("AAPL 20250117 150 C"),
     * and a multiplier other than the usual 1/100 as "x50".
     */
    public static String getPreferredSymbol(String conidExchange, app.contract.SecType secType, String symbol, String expiry,
            String strike, String right, String multiplier) {
        StringBuilder sb = new StringBuilder(StringUtils.isNotEmpty(symbol) ? symbol : StringUtils.isNotEmpty(conidExchange) ? conidExchange : "");
        if (app.contract.SecType.isDerivative(secType)) {
            for (String part : new String[] {expiry, strike, right}) {
                if (StringUtils.isNotEmpty(part)) {
                    sb.append(' ').append(part);
                }
            }
            if (StringUtils.isNotEmpty(multiplier) && !"1".equals(multiplier) && !"100".equals(multiplier)) {
                sb.append(" x").append(multiplier);
            }
        }
        return sb.toString();
    }

    /** A position text such as "1,200" or "-5"; zero for no position. */
    public static Number parsePosition(String text) {
        return parseDouble(text);
    }

    public static String counterText(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            return formatCounter(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** "" for none, the count up to 99, then "99+". */
    public static String formatCounter(int count) {
        if (count <= 0) {
            return "";
        }
        return count > MAX_COUNTER ? MAX_COUNTER + "+" : Integer.toString(count);
    }

    public static int getMaxNotifications() {
        return MAX_NOTIFICATIONS;
    }

    // ---- intents, packages, system ----

    public static boolean isIntentResolvable(Intent intent) {
        Context context = ResourceStrings.context();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean canStartActivity(Intent intent) {
        return isIntentResolvable(intent);
    }

    /** Starts the intent when something handles it; returns whether it started. */
    public static boolean startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean launchIntent(Activity activity, Intent intent) {
        return startActivity(activity, intent);
    }

    /**
     * The text of textId (an html text with links, its %1$s filled with arg) as shown in a
     * TextView with LinkMovementMethod: a tap on a link opens it over the host fragment's screen
     * (nothing while the fragment is not attached).
     */
    public static CharSequence getLinkedText(int textId, String arg, androidx.fragment.app.Fragment host) {
        String text = ResourceStrings.getString(textId);
        if (text.contains("%1$s")) {
            text = text.replace("%1$s", arg == null ? "" : arg);
        }
        SpannableString linked = new SpannableString(fromHtml(text));
        for (android.text.style.URLSpan span : linked.getSpans(0, linked.length(), android.text.style.URLSpan.class)) {
            final String url = span.getURL();
            int start = linked.getSpanStart(span);
            int end = linked.getSpanEnd(span);
            linked.removeSpan(span);
            linked.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Activity activity = host.getActivity();
                    if (activity != null && host.isAdded()) {
                        openUrl(activity, url);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linked;
    }

    public static void openUrl(Context context, String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // nothing opens this link
        }
    }

    /** The store page of a package. */
    public static String getPackageUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static String getMarketUrl(Context context) {
        return getPackageUrl(context.getPackageName());
    }

    public static int getAppVersionCode() {
        Context context = ResourceStrings.context();
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getMimeTypeFromName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean checkPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A context can show UI unless it is a finishing or destroyed activity. */
    public static boolean isContextEnabled(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return true;
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /** Scales the bitmap to the width of the image view, keeping its aspect ratio, and shows it. */
    public static void scaleBitmap(Bitmap bitmap, ImageView view) {
        int width = view.getWidth() > 0 ? view.getWidth() : getScreenWidth(view.getContext());
        if (bitmap.getWidth() > 0 && width != bitmap.getWidth()) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        view.setImageBitmap(bitmap);
    }

    public static String contractTitle(Bundle arguments) {
        return arguments == null ? null : arguments.getString("cylerel.contract.title");
    }

    public static void releaseMemory() {
        System.gc();
    }
    /** The items of the list the filter accepts, in order. */
    public static java.util.List filter(java.util.List items, cylerel.shared.ui.table.RowFilter filter) {
        java.util.List out = new java.util.ArrayList();
        if (items != null) {
            for (Object item : items) {
                if (filter.accept(item)) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    /** Logout: the blocked-UI state kept for the session is dropped (the hot-key failure flags stay set for the process). */
    public static void clearCaches() {
        isUiBlocked = false;
        isBlocked = false;
    }

    /** A user session has started: the UI is no longer blocked by the login. */
    public static void onUserLoggedIn() {
        isUiBlocked = false;
        isBlocked = false;
    }

    /** Portfolio market values are subscribed at login only when the session has an account. */
    public static boolean isPortfolioValuesNeeded() {
        utils.ClientIdentity identity = utils.ClientIdentity.getInstance();
        return identity != null && StringUtils.isNotEmpty(identity.getAccountNumber());
    }

    /** The title of a notification that has none: the app's name. */
    public static String getDefaultTitle() {
        return ResourceStrings.getString(res.StringIds.APP_NAME);
    }
    /** A price as the rules show it; text that is not a number is shown as it is (empty for null). */
    public static CharSequence formatPrice(String value, control.PriceRules rules) {
        if (value == null) {
            return "";
        }
        try {
            return rules.formatPrice(Double.parseDouble(value.trim().replace(",", "")));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Opens a downloaded file in an app that views its type (ACTION_VIEW of the uri, with the given
     * intent flags, e.g. FLAG_GRANT_READ_URI_PERMISSION); logged when no app can open it.
     */
    public static void openDownloadedFile(Context context, Uri uri, int flags, String mimeType, util.LogSink logger) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            if (logger != null) {
                logger.err(".openDownloadedFile: no app opens " + mimeType + " (" + uri + ")");
            }
        }
    }

    /** The second part of a contract row's label: the contract's descriptions 1 and 2 (derivatives' expiry, strike, right). */
    public static String secondaryLabel(Context context, control.ContractInfo record) {
        String first = record.getString(fields.FieldIds.CONTRACT_DESCRIPTION_1);
        String second = record.getString(fields.FieldIds.CONTRACT_DESCRIPTION_2);
        if (StringUtils.isEmpty(first)) {
            return second;
        }
        return StringUtils.isEmpty(second) ? first : first + " " + second;
    }

    /** The exchange an order is routed to, with the listing exchange in brackets when that differs. */
    public static String formatExchange(String exchange, String listingExchange) {
        if (StringUtils.isEmpty(listingExchange) || StringUtils.equalsStrings(exchange, listingExchange)) {
            return exchange;
        }
        return exchange + " (" + listingExchange + ")";
    }

    /**
     * Whether a combo's price makes the order a debit or a credit: a buy at a positive price is a
     * debit and at a negative price a credit; a sell the other way round. No or a zero price: NONE.
     */
    public static DebitCreditTip debitCreditTip(char side, Double price) {
        if (price == null || price == 0 || price.isNaN() || side != 'B' && side != 'S') {
            return DebitCreditTip.NONE;
        }
        boolean positive = price > 0;
        return (side == 'B') == positive ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
    }

    /** A yes/no question: yes runs the action, no runs the (optional) negative action. */
    public static Dialog createConfirmationDialog(Activity activity, String message, Runnable yes, Runnable no) {
        return createQuestionDialog(activity, message, android.R.string.yes, android.R.string.no, yes, no);
    }

    /** The cancel-all question naming the account whose orders are cancelled. */
    public static Dialog createCancelAllDialog(Runnable cancelAll, Activity activity, account.Account account) {
        String message = ResourceStrings.getString(cylerel.app.R.string.CANCEL_ALL_ORDERS);
        if (account != null && account.id() != null) {
            message += " (" + account.id() + ")";
        }
        return createQuestionDialog(activity, message, android.R.string.yes, android.R.string.no, cancelAll, null);
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context, android.R.attr.colorAccent);
    }

    /** A contract's symbol inside a (possibly right-to-left) title. */
    public static String formatPresetSymbol(String symbol) {
        CharSequence wrapped = formatUnderlying(symbol);
        return wrapped != null ? wrapped.toString() : "";
    }

    /**
     * The symbol a web app shows for a contract: the symbol with its extension (e.g. an option's
     * strike and expiry), else the trading class when it differs from the symbol, else the
     * description; the contract id is the last resort.
     */
    public static String extendedSymbol(app.contract.ConidExchange conidEx, app.contract.SecType secType, String symbol,
                                        String symbolExtension, String underlyingConid, String tradingClass, String description) {
        String base = symbol != null ? symbol : "";
        if (util.StringUtils.isNotEmpty(symbolExtension)) {
            return (base + " " + symbolExtension).trim();
        }
        if (util.StringUtils.isNotEmpty(tradingClass) && !tradingClass.equals(base)) {
            return (base + " " + tradingClass).trim();
        }
        if (util.StringUtils.isNotEmpty(base)) {
            return base;
        }
        if (util.StringUtils.isNotEmpty(description)) {
            return description;
        }
        return conidEx != null ? conidEx.conidString() : "";
    }

    /** The text (a shown value) starts with a sign, e.g. "-3.00" or "+1.2"; false for null/blank. */
    public static boolean hasSign(String text) {
        String t = text == null ? "" : text.trim();
        return !t.isEmpty() && (t.charAt(0) == '+' || t.charAt(0) == '-');
    }

    /**
     * The exchange shown after a record's symbol: OVERNIGHT while the record is routed to the overnight
     * session, else as getExchangeForDisplay (listing, primary, then the conid's exchange).
     */
    public static String getExchangeForDisplayWithOvernightTrading(Context context, control.Record record) {
        app.contract.ConidExchange conidEx = record.conidEx();
        if (conidEx != null && conidEx.isOvernight()) {
            return app.contract.ConidExchange.OVERNIGHT;
        }
        return getExchangeForDisplay(context, record.listingExchange(), conidEx != null ? conidEx.exchange() : record.exchange(),
                record.secType(), record.primaryExchange());
    }

    /** "SYMBOL EXCHANGE" as a header row shows it; the symbol alone when there is no exchange. */
    public static String formatSymbolAndExchange(String symbol, String exchange) {
        String text = formatSymbol(symbol);
        return StringUtils.isNotEmpty(exchange) ? text + " " + exchange : text;
    }

    /** The order's short info line: the order details the server sends, else its type and time in force. */
    public static CharSequence getOrderInfoText(Context context, orders.OrderRecord2 order) {
        String details = order.getOrderDetailsShort();
        if (StringUtils.isNotEmpty(details)) {
            return details;
        }
        String type = StringUtils.nullToEmpty(order.getOrderType());
        String tif = StringUtils.nullToEmpty(order.getTimeInForce());
        return (type + " " + tif).trim();
    }

    /** Lets the input take what the price rules allow: a decimal point when prices have decimals, a sign when negative prices are allowed. */
    public static void applyRulesToView(TextView view, control.PriceRules rules) {
        if (view == null || rules == null) {
            return;
        }
        int type = android.text.InputType.TYPE_CLASS_NUMBER;
        if (rules.decimals() > 0) {
            type |= android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (rules.allowsNegative()) {
            type |= android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        view.setInputType(type);
    }

    /** The screen mode a contract's values are shown in: the display mode (the record's DISPLAY_MODE, a number); 0 when none. */
    public static int getScreenMode(control.Record record, String displayMode, boolean tablet) {
        try {
            return displayMode != null ? Integer.parseInt(displayMode.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The items the filter accepts, in their order (a new list). */
    public static <T> java.util.List<T> filterRows(java.util.List<T> items, cylerel.shared.ui.table.RowFilter filter) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (filter == null || filter.accept(item)) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    /** Same as filterRows, for a predicate. */
    public static <T> java.util.List<T> filterList(java.util.List<T> items, utils.OrderPredicate predicate) {
        return filterRows(items, predicate);
    }
}
