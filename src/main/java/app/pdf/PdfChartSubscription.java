/*
 * Keeps the state of the chart screen: it loads the chart through the OrderFieldBase store, sends
 * listener callbacks to PdfChartActivity, and manages the toast, message and confirm-dialog
 * states. Two flags coordinate reloads. onActivate and markReloadNeeded record whether unsaved
 * changes exist and ask for a reload. The next subscribe then queries the store with the reload
 * flag and clears it. When a PDF_CHART_KEY update arrives while pdfChanged is set, the reconnect
 * toast state is reset once.
 */
package app.pdf;

import android.app.Activity;
import android.app.Dialog;

import app.login.AccountSubscriptionKeys;

import cylerel.activity.pdf.PdfChartActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import pdf.PdfChartUserChanges;

import cylerel.shared.activity.login.ConfirmDialog;

import strategy.PdfChartState;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

import messages.AccountMessage;

public class PdfChartSubscription extends StatefulSubscriptionActivity
{
    /**
     * The shared listener reacts only to the chart key and the chart-data key.
     */
    public static final String[] SUBSCRIPTION_KEYS = { PdfSubscriptionListener.CHART_KEY, PdfSubscriptionListener.PDF_CHART_KEY };

    /**
     * needsReload forces a store query on the next subscribe; pdfChanged records unsaved changes
     * at the time the reload was requested.
     */
    public boolean needsReload;
    public boolean pdfChanged;
    /**
     * Captured at construction and compared with the store's expiry on each subscribe, to decide
     * whether a query is needed.
     */
    public final String expiry;

    public final ToastState reconnectPrompt = new ToastState(R.string.PDF_CHART_RESET_ON_RECONNECT, 1);
    public final MessageState errorState = new MessageState();
    public final ConfirmBackState confirmBackState = new ConfirmBackState();

    public PdfChartSubscription(PdfChartActivity activity, BaseSubscription.SubscriptionKey key)
    {
        super(key);

        expiry = activity.expiry();

        AccountSubscriptionKeys.register(this);
    }

    public final PdfSubscriptionListener listener = new PdfSubscriptionListener(SUBSCRIPTION_KEYS) {

        @Override
        public void onError(String msg0, String msg1, Integer code, boolean underlying, AccountMessage accountMessage)
        {
            // The error message is shown even when no activity is attached; only the activity
            // callback depends on one.
            errorState.showMessage(msg1);
            final PdfChartActivity activity = (PdfChartActivity) activity();
            if (activity != null)
                activity.onError();
        }

        @Override
        public void onUpdate(String key)
        {
            final PdfChartActivity activity = (PdfChartActivity) activity();

            // CHART_KEY only forwards market data. PDF_CHART_KEY resets the toast state, rechecks
            // the states and refreshes the activity. Other keys are ignored.
            if (StringUtils.isEqual(key, CHART_KEY)) {
                if (activity != null)
                    activity.onMktData();
            } else if (StringUtils.isEqual(key, PDF_CHART_KEY)) {
                if (pdfChanged) {
                    pdfChanged = false;
                    reconnectPrompt.reset();
                }
                scheduleCheckStates();
                if (activity != null)
                    activity.update();
            }
        }
    };

    public void applyUserChanges(PdfChartUserChanges userChanges)
    {
        // The changes go to the store together with this subscription's listener.
        OrderFieldBase.getInstance().applyChanges(userChanges, listener);
    }

    /**
     * Returns true when it showed the confirmation because unsaved changes exist, and false
     * otherwise.
     */
    public boolean confirmBackIfChanged()
    {
        final boolean pdfChanged = hasUnsavedPdfChanges();
        LogUtils.logInfo("showConfirmBackDlgIfNeeded() pdfChanged=" + pdfChanged);
        if (pdfChanged) {
            confirmBackState.showConfirmMessage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts as unsaved when the store has state holding a pdf or a strategy; no state means
     * false.
     */
    public static boolean hasUnsavedPdfChanges() {
        final PdfChartState pdfState = OrderFieldBase.getInstance().getState();
        return pdfState != null && (pdfState.getPdf() != null || pdfState.getStrategy() != null);
    }

    @Override
    public void subscribe()
    {
        LogUtils.logWithFlag("PdfChartSubscription subscribe() queryPdfChart... ", true);
        final OrderFieldBase pdfStore = OrderFieldBase.getInstance();
        // The query runs only on a requested reload, on an expiry change, or when the store has no
        // state yet. Example: no reload requested, same expiry and state present means only the
        // listener is added.
        if (needsReload || !StringUtils.isEqual(expiry, pdfStore.getExpiry()) || pdfStore.getState() == null)
            pdfStore.queryPdfChart(listener, expiry, needsReload);
        // After a forced reload, the unsaved-changes flag is recomputed unless it is already set.
        if (needsReload && !pdfChanged)
            pdfChanged = hasUnsavedPdfChanges();
        pdfStore.addListener(listener);
        // Cleared so the following subscribe reuses store data until onActivate or
        // markReloadNeeded sets it again.
        needsReload = false;
    }

    @Override
    public void onActivate()
    {
        // The flags are set before delegating to the base activation.
        pdfChanged = hasUnsavedPdfChanges();
        needsReload = true;
        super.onActivate();
    }

    @Override
    public void onDeactivate() {
    }

    /**
     * Returns whether a pdf or strategy exists, and shows the build-a-strategy message when
     * neither does.
     */
    public boolean validatePdfExists()
    {
        final boolean isPdfSet = hasUnsavedPdfChanges();
        if (!isPdfSet)
            errorState.showMessage(ResourceStrings.getString(R.string.TO_BUILD_STRATEGY_MSG));

        return isPdfSet;
    }

    public void markReloadNeeded()
    {
        pdfChanged = hasUnsavedPdfChanges();
        needsReload = true;
    }

    /**
     * Yes/No confirmation shown before leaving with unsaved adjustments. Only the negative action
     * does anything: it calls backConfirmed on the current activity, which it casts and uses
     * without a null check.
     */
    public final class ConfirmBackState extends StatefulSubscriptionActivity.ButtonsDialogState {
        public ConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        public void onPositiveAction() {
            // do nothing
        }

        @Override
        public void onNegativeAction() {
            LogUtils.logInfo("PdfChartSubscription.ConfirmBackState.onOk()");
            ((PdfChartActivity) PdfChartSubscription.this.activity()).backConfirmed();
        }

        public void showConfirmMessage() {
            LogUtils.logInfo("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
            showDefault(ResourceStrings.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }

        @Override
        public Dialog buildDialog(final Activity activity, final String message,
                                     final int yesResId, final int noResId, final int okResId, final Runnable onOkRunnable,
                                     final Runnable onYesRunnable, final Runnable onNoRunnable) {
            // The ok and yes runnables and the message go to ConfirmDialog; the button resource
            // ids are not used here.
            return new ConfirmDialog(activity, 79, onOkRunnable, onYesRunnable, message);
        }
    }
}
