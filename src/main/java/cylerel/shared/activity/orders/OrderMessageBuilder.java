/*
 * Turns a prompt's codes, titles, messages and options into an order dialog. The constructor fills
 * the lists codes, titles, messages and checkFlags once, either from parsed codes or from the raw
 * titles. buildDialog then reads them to choose between a single OrderDialog and a
 * MultiOrderDialog, and to pick its layout and heading. Subclasses supply the button listener
 * through createListener, which is called with the finished dialog as the last step.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.content.res.Configuration;

import app.contract.AsyncPrompt;

import dialogs.ClipboardUtils;
import dialogs.MultiOrderDialog;
import dialogs.OrderDialog;
import dialogs.OrderTextParser;

import cylerel.shared.util.BaseUIUtil;

import orders.OpenOrderInfo;

import resources.LayoutIds;
import res.StringIds;

import strings.ResourceStrings;

import common.OrderStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.LogUtils;

public abstract class OrderMessageBuilder {
    /**
     * Filled only by the constructor. In the codes branch, titles, messages and checkFlags get one
     * entry per code, in the same order.
     */
    public final List<String> codes;
    public final List<String> titles;
    public final List<String> messages;
    public final List<Boolean> checkFlags;
    public final List<String> options;
    public final ArrayList<String> secondaryOptions;
    public boolean cancelable;
    public String helpText;
    public boolean compactMode;
    public List<String> links;

    public OrderMessageBuilder(final AsyncPrompt prompt) {
        this(prompt.getOptions(), null, prompt.getCodes(), prompt.getTitles(), null, prompt.getHelpText(),
                prompt.isCancelable(), prompt.isCompactMode(), prompt.getLinks());
    }

    public OrderMessageBuilder(final String[] options, final String[] secondaryOptions, final List<String> codes,
                               final List<String> titles, final List<String> messages,
                               final String helpText, final boolean cancelable, final boolean compactMode, final List<String> links
    ) {
        this(options, secondaryOptions, codes, titles, messages, helpText, cancelable, compactMode, links, false);
    }

    /**
     * options and codes must not be null, since both are copied with addAll. secondaryOptions may
     * be null and then stays null.
     */
    public OrderMessageBuilder(final String[] options, final String[] secondaryOptions, final List<String> codes,
                               final List<String> titles, final List<String> messages,
                               final String helpText, final boolean cancelable, final boolean compactMode, final List<String> links,
                               final boolean useCodeMessageFallback) {

        this.codes = new ArrayList<>();
        this.titles = new ArrayList<>();
        this.messages = new ArrayList<>();
        this.checkFlags = new ArrayList<>();
        this.options = new ArrayList<>();
        Collections.addAll(this.options, options);
        if (secondaryOptions != null) {
            this.secondaryOptions = new ArrayList<>();
            Collections.addAll(this.secondaryOptions, secondaryOptions);
        } else {
            this.secondaryOptions = null;
        }
        checkFlags.clear();


        this.codes.addAll(codes);

        // Codes take precedence when present. The titles-only path needs no codes, forces the
        // dialog to be non-cancelable and leaves checkFlags empty.
        if (LogUtils.isEmpty(this.codes) && !LogUtils.isEmpty(titles)) {
            // use titles only
            this.cancelable = false;
            this.titles.addAll(titles);
            if (!LogUtils.isEmpty(messages))
                this.messages.addAll(messages);
        } else {
            // use codes and titles
            for (int i = 0; i < this.codes.size(); i++) {
                final String code = this.codes.get(i);
                final OrderTextParser.ParsedOrderText parsedOrderText = OrderTextParser.parse(code);
                if (parsedOrderText != null) {
                    this.titles.add(parsedOrderText.getTitle());
                    this.messages.add(parsedOrderText.getMessage());
                } else {
                    // no code parsed, use titles/messages as is
                    this.titles.add(i < titles.size() ? titles.get(i) : null);
                    // Without a parsed code, the title comes from the same index of titles, or
                    // null when titles is shorter; for example, titles [T1] gives T1 for the first
                    // code and null for the second. The message is read only with
                    // useCodeMessageFallback, so messages may be null when it is false.
                    this.messages.add(useCodeMessageFallback && i < messages.size() ? messages.get(i) : null);
                }
                // One flag per code, read later by computeState.
                this.checkFlags.add(ClipboardUtils.isChecked(code));
            }
            this.cancelable = cancelable;
        }


        this.helpText = helpText;
        this.compactMode = compactMode;
        this.links = links;
    }

    public String getHelpText() {
        return helpText;
    }

    public List<Boolean> getCheckFlags() {
        return checkFlags;
    }

    /**
     * allChecked starts false for an empty list, so having no codes never counts as all checked.
     * Flags [true, false] give false and [true, true] give true. Either that result or a confirmed
     * clipboard sets the second combined flag.
     */
    public int computeState(ClipboardUtils clipboard) {
        boolean allChecked = !LogUtils.isEmpty(getCheckFlags());
        for (Boolean checked : getCheckFlags()) {
            allChecked = allChecked && checked;
        }

        return OpenOrderInfo.combineFlags(clipboard.isShowing(), clipboard.isConfirmed() || allChecked);
    }

    public OrderDialog createDialog(final Activity context, final int state, final boolean showingCopyText) {
        return buildDialog(context, state, showingCopyText, false);
    }

    /**
     * ignoreModeFlags, compactMode or landscape orientation each select the wide layout.
     */
    public OrderDialog buildDialog(final Activity context, final int state, final boolean showingCopyText,
                                   boolean ignoreModeFlags) {
        OrderDialog dlg;

        int layout = (ignoreModeFlags || compactMode || (context.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE)) ?
                LayoutIds.orderDialogWide : LayoutIds.orderDialog;

        boolean hasEmptyMessages = true;

        // More than one code goes to MultiOrderDialog. The loop leaves hasEmptyMessages true only
        // if every message is empty, stopping at the first non-empty one; for example, [null, "m"]
        // gives false.
        if (codes.size() > 1) {
            dlg = new MultiOrderDialog(context, state, codes, cancelable, showingCopyText, layout, titles, links, messages, options);
            for (String msg : messages) {
                hasEmptyMessages = OrderStringUtils.isEmpty(msg);
                if (!hasEmptyMessages) {
                    break;
                }
            }
        } else {
            // With zero or one code, the dialog takes that code or null. The header is the first
            // title, so titles must have at least one entry here.
            dlg = new OrderDialog(context, state, codes.isEmpty() ? null : codes.get(0),
                    cancelable, showingCopyText, layout, options, false);

            dlg.setHeader(BaseUIUtil.fromHtml(titles.get(0)));
            if (!LogUtils.isEmpty(links)) {
                // Only the first link is used, wrapped in an anchor tag inside the more-info
                // string.
                dlg.setLink(
                        BaseUIUtil.fromHtml(ResourceStrings.formatString(StringIds.moreInfoLink, "<a href=\"" + links.get(0) + "\">", "</a>")),
                        true);
            }

            String message = null;
            if (!LogUtils.isEmpty(messages) && !OrderStringUtils.isEmpty(messages.get(0))) {
                message = messages.get(0);
            }

            if (OrderStringUtils.isEmpty(message))
                hasEmptyMessages = true;
            else {
                hasEmptyMessages = false;
                dlg.setMessage(message);
            }
        }

        // The generic dialog title is set only when no message text was found.
        if (hasEmptyMessages) {
            dlg.setTitle(ResourceStrings.getString(StringIds.dialogTitle));
        }

        // Buttons are added last, so createListener receives the fully built dialog.
        dlg.setButtons(options, secondaryOptions, null, createListener(dlg));
        return dlg;
    }

    /**
     * Each subclass decides how button presses on the given dialog are handled.
     */
    public abstract OrderDialog.OrderDialogListener createListener(final OrderDialog dlg);

}
