/*
 * Shows at most one intro banner about conditional orders and OCA. Which banner appears depends on
 * each feature's enabled flag and on whether its persisted intro can still be shown. Each setter
 * stores its flag and calls refresh. refresh picks the title, text, tap action and close action,
 * then posts either show or hide to the UI thread. When both intros apply, one combined banner is
 * shown. Tapping it runs the conditional action, and closing it closes both intros.
 */
package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import cylerel.shared.persistent.OrderEntryIntro;
import cylerel.shared.util.BaseUIUtil;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class OrderEntryIntroPanel {
    /**
     * Both flags start false, so nothing shows until a setter enables a feature.
     */
    public boolean ocaEnabled;
    public boolean conditionalOrdersEnabled;
    public final TextView titleView;
    public final TextView textView;
    public final View root;
    public final View dismissButton;
    public final Runnable ocaAction;
    public final Runnable conditionalAction;
    /**
     * Unboxed on every tap of the root view, so it must not be null.
     */
    public final Boolean dismissOnTap;

    public OrderEntryIntroPanel(View root, Runnable ocaAction, Runnable conditionalAction, Boolean dismissOnTap) {
        this.root = root;
        titleView = root.findViewById(ViewIds.lm);
        textView = root.findViewById(ViewIds.Vl);
        dismissButton = root.findViewById(ViewIds.Dc);
        this.ocaAction = ocaAction;
        this.conditionalAction = conditionalAction;
        this.dismissOnTap = dismissOnTap;
    }

    public final void hide() {
        root.setVisibility(View.GONE);
    }

    public final void dismissAndRun(Runnable callback, View discard) {
        hide();
        callback.run();
    }

    public final void onRootClick(Runnable closeAction, Runnable action, View discard) {
        // With dismissOnTap the banner hides and its intro closes before the action runs, and the
        // action runs either way.
        if (dismissOnTap) {
            hide();
            closeAction.run();
        }

        action.run();
    }
    public final void show(int title, int text, Runnable closeAction, Runnable action) {
        root.setVisibility(View.VISIBLE);
        titleView.setText(ResourceStrings.getString(title));
        textView.setText(BaseUIUtil.toHtml(ResourceStrings.getString(text)));
        // The dismiss button hides the banner and runs only the close action, never the feature
        // action.
        dismissButton.setOnClickListener(view -> dismissAndRun(closeAction, view));
        // Listeners are replaced on each show, so they always match the latest refresh.
        root.setOnClickListener(view -> onRootClick(closeAction, action, view));
    }

    public static void closeIntros() {
        // Closes both intros, for use by the combined banner's close action.
        OrderEntryIntro.CONDITIONAL_ORDERS.close();
        OrderEntryIntro.OCA.close();
    }

    public final void refresh() {
        final boolean conditional = conditionalOrdersEnabled && OrderEntryIntro.CONDITIONAL_ORDERS.canBeShown();
        final boolean oca = ocaEnabled && OrderEntryIntro.OCA.canBeShown();
        final int title;
        final int text;
        final Runnable closeAction;
        final Runnable action;
        // Both available: the combined strings are used, a tap leads to the conditional action,
        // and closing retires both intros.
        if (conditional && oca) {
            title = StringIds.Cd;
            text = StringIds.Dd;
            action = conditionalAction;
            closeAction = OrderEntryIntroPanel::closeIntros;
        } else if (conditional) {
            title = OrderEntryIntro.CONDITIONAL_ORDERS.titleRes();
            text = OrderEntryIntro.CONDITIONAL_ORDERS.textRes();
            action = conditionalAction;
            closeAction = OrderEntryIntro.CONDITIONAL_ORDERS::close;
        } else if (oca) {
            title = OrderEntryIntro.OCA.titleRes();
            text = OrderEntryIntro.OCA.textRes();
            action = ocaAction;
            closeAction = OrderEntryIntro.OCA::close;
        } else {
            // Neither intro applies, so the banner is hidden on the UI thread.
            BaseUIUtil.postOnUi(this::hide);
            return;
        }

        // Showing is posted to the UI thread, like hiding in the branch above, so they run in order.
        BaseUIUtil.postOnUi(() -> show(title, text, closeAction, action));
    }

    public void setConditionalOrdersEnabled(boolean conditionalOrdersEnabled) {
        this.conditionalOrdersEnabled = conditionalOrdersEnabled;
        // Refreshes at once, so toggling a feature updates the banner immediately.
        refresh();
    }

    public void setOcaEnabled(boolean ocaEnabled) {
        this.ocaEnabled = ocaEnabled;
        refresh();
    }
}
