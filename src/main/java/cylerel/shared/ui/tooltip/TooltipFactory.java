/*
 * Builds a tooltip for a TooltipType, or returns null. It returns null when the type reports it
 * was already shown, when a gated case's conditions fail, or when the type has no case. One shared
 * instance is created on first use and reads the persisted upgrade state once, in its constructor;
 * isUpgradeState compares that stored value, so a later change in PersistentConfig is not seen by
 * the existing instance. Each case picks text, highlight mode, layout and colors. Three cases then
 * call bindTooltipClicks, so a tap on the content or on the help text dismisses the tooltip.
 */
package cylerel.shared.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import control.Control;
import control.ControlFlags;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;

import resources.ColorIds;
import resources.ColorIds2;
import resources.ColorResIds;
import resources.DimenResIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import utils.DeviceUtils;

public class TooltipFactory {
    public String accountType;
    public static String ARROW_SEPARATOR = " X ";
    public static TooltipFactory instance;

    public TooltipFactory() {
        // Read only here, so the value stays fixed for the life of the singleton.
        this.accountType = PersistentConfig.instance.getLastUpgradeState();
    }

    /**
     * Created lazily on the first call; every later call returns that same object and its captured
     * account type.
     */
    public static TooltipFactory getInstance() {
        if (instance == null) {
            instance = new TooltipFactory();
        }
        return instance;
    }

    public Tooltip createTooltip(Context context, TooltipType type, int bubbleTextColor) {
        Tooltip tooltip = null;
        // Callers must handle a null result: it comes back here, from gated cases whose conditions
        // fail, and from any type the switch does not list.
        if (type.isShown()){
            return tooltip;
        }
        switch (type) {
            case WATCHLIST_LIBRARY:
                // Needs both the pin control enabled and the UPGRADE state; if either is missing,
                // the tooltip stays null.
                if (Control.instance().pinRequired().isEnabled() && isUpgradeState()) {
                    tooltip = new TextTooltip(context,
                            ResourceStrings.getString(StringIds.Up),
                            ResourceStrings.getString(StringIds.Zp),
                            bubbleTextColor,
                            TextTooltip.HighlightMode.CIRCULAR,
                            type, false);
                }
                break;
            case PRESET_ERROR_HELP:
                // Uses the longer constructor form: empty title, no spannable text, an explicit
                // layout id and a background color from a color resource.
                tooltip = new TextTooltip(context,
                        "", ResourceStrings.getString(StringIds.lj),
                        null,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.m3,
                        ResourceStrings.getColor(ColorResIds.D), null, true);
                break;
            case CHART_TRADER:
                if (isUpgradeState()) {
                    tooltip = new TextTooltip(context,
                            ColorIds2.E3, ResourceStrings.getString(StringIds.ro),
                            ResourceStrings.getString(StringIds.R3),
                            bubbleTextColor,
                            TextTooltip.HighlightMode.CIRCULAR,
                            type, true);
                }
                break;
            case HOT_NEWS:
                tooltip = new TextTooltip(context,
                        ResourceStrings.getString(StringIds.o9),
                        ResourceStrings.getString(StringIds.n9),
                        bubbleTextColor,
                        TextTooltip.HighlightMode.CIRCULAR,
                        type, true) {

                    // Anonymous subclass that replaces the default highlight radius with a
                    // dimension resource; the cast to int drops any fractional pixels.
                    @Override
                    public int getHighlightRadius() {
                        return (int) ResourceStrings.getDimension(DimenResIds.o0);
                    }
                };
                break;
            // Both column types fall through to one identical tooltip.
            case TAPPABLE_COLUMN_INFO:
            case TAPPABLE_COLUMN_INTRO:
                // The accent color is passed only when useAccentColor is on; otherwise null goes
                // in its place.
                tooltip = new TextTooltip(context,
                        "", ResourceStrings.getString(StringIds.tn),
                        null,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.L0, BaseUIUtil.getColorFromAttr(context, ColorIds.Y0), ControlFlags.useAccentColor() ? BaseUIUtil.getColorFromAttr(context, ColorIds.y0) : null,
                        true);
                break;
            case LOGIN_PAPER_LIVE:
                // The impact app gets the L0 layout and the Y0 background attribute; other apps
                // get l3 and O.
                tooltip = new TextTooltip(context,
                        "", ResourceStrings.getString(StringIds.Bj),
                        null,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        ControlFlags.isImpactApp() ? LayoutIds.L0 : LayoutIds.l3,
                        BaseUIUtil.getColorFromAttr(context, ControlFlags.isImpactApp() ? ColorIds.Y0 : ColorIds.O),
                        ControlFlags.useAccentColor() ? BaseUIUtil.getColorFromAttr(context, ColorIds.r0):null,
                        true);
                break;
            case HOME_WHAT_IS_NEW:
                // Title is the parameterized k9 string, a space, then l9 formatted with
                // ARROW_SEPARATOR as its argument.
                String whatIsNewTitle = ResourceStrings.getStringWithParam(
                        StringIds.k9,
                        "${mobileTws}") + " " + ResourceStrings.getFormattedString(StringIds.l9, ARROW_SEPARATOR );
                String whatIsNewActionText = ResourceStrings.getString(StringIds.fq);
                SpannableStringBuilder akcnowledgeTime = new SpannableStringBuilder(whatIsNewTitle);
                // The action span is applied to the builder before the drawable step, and both
                // calls receive the same title string.
                DeviceUtils.instance.applyActionSpan(akcnowledgeTime, whatIsNewTitle, whatIsNewActionText);
                // May be null if the resource cannot be loaded; bindTooltipClicks skips tinting in
                // that case.
                Drawable btnNoXResId = AppCompatResources.getDrawable(context, ColorIds2.h3);
                DeviceUtils.instance.replaceWithDrawable(akcnowledgeTime, btnNoXResId, whatIsNewTitle);
                tooltip = new TextTooltip(context,
                        "",
                        null,
                        akcnowledgeTime,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.l3, BaseUIUtil.getColorFromAttr(context, ColorIds.Y0), null,
                        false);
                // The cast holds because the tooltip was just built as a TextTooltip. The same
                // Drawable instance handed to replaceWithDrawable is the one tinted there.
                bindTooltipClicks((TextTooltip) tooltip, btnNoXResId);
                break;
            case MARKETS_PAGE:
                // Same build steps as HOME_WHAT_IS_NEW, but with the Bf title formatted with
                // ARROW_SEPARATOR and the Df action text.
                String newWhatsNewTitle = ResourceStrings.getFormattedString(StringIds.Bf, ARROW_SEPARATOR);
                String newWhatsNewActionText = ResourceStrings.getString(StringIds.Df);
                SpannableStringBuilder newAkcnowledgeTime = new SpannableStringBuilder(newWhatsNewTitle);
                DeviceUtils.instance.applyActionSpan(newAkcnowledgeTime, newWhatsNewTitle, newWhatsNewActionText);
                Drawable newBtnNoXResId = AppCompatResources.getDrawable(context, ColorIds2.h3);
                DeviceUtils.instance.replaceWithDrawable(newAkcnowledgeTime, newBtnNoXResId, newWhatsNewTitle);
                tooltip = new TextTooltip(context,
                        "",
                        null,
                        newAkcnowledgeTime,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.l3, BaseUIUtil.getColorFromAttr(context, ColorIds.Y0), null,
                        false);
                bindTooltipClicks((TextTooltip) tooltip, newBtnNoXResId);
                break;
            case ACCOUNT_MENU_INTRODUCTION:
                tooltip = new TextTooltip(context,
                        ResourceStrings.getString(StringIds.p), ResourceStrings.getString(StringIds.o),
                        null,
                        bubbleTextColor,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.n3, BaseUIUtil.getColorFromAttr(context, ColorIds.Y0), null,
                        false);
                // No drawable here, so only the click listeners are set and nothing is tinted.
                bindTooltipClicks((TextTooltip) tooltip, null);
                break;
        }
        return tooltip;
    }

    /**
     * Expects the content view to contain a TextView with id ViewIds.ee; the tint color comes from
     * that view's default text color.
     */
    public final void bindTooltipClicks(final TextTooltip tooltip, Drawable btnNoXResId) {
        tooltip.getContentView().setOnClickListener(view -> onDismissClick(tooltip, view));
        TextView helpTextView = (TextView) tooltip.getContentView().findViewById(ViewIds.ee);
        if (btnNoXResId != null) {
            // tint the icon to match the text color
            btnNoXResId.setTint(helpTextView.getTextColors().getDefaultColor());
        }
        // Set after the content listener, so a tap on the help text reaches this handler rather
        // than the content view's.
        helpTextView.setOnClickListener(view -> onHelpClick(tooltip, view));
    }

    /**
     * The view argument is ignored; the tap only dismisses.
     */
    public static void onDismissClick(TextTooltip tooltip, View view) {
        tooltip.dismiss();
    }

    /**
     * Does the same as onDismissClick: it dismisses and nothing else.
     */
    public static void onHelpClick(TextTooltip tooltip, View view) {
        tooltip.dismiss();
    }

    /**
     * Called on the constant's code name, so a null accountType gives false instead of throwing.
     */
    public final boolean isUpgradeState() {
        return BaseTwsPlatform.UpgradeState.UPGRADE.codeName().equals(this.accountType);
    }
}
