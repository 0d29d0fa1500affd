/*
 * Queues server-pushed prompts and shows the newest one as a dialog on the host's current
 * activity. The prompt list's monitor also guards two per-id maps: whether each dialog had been
 * shown, and its saved dialog state, so a torn-down dialog can be rebuilt as it was. Display
 * checks are posted through the host and run only while an activity exists and the connection is
 * up. Confirming a choice sends a reply prompt through the TaskRunner, dequeues the prompt and
 * posts the next check. Prompts with additional option data can instead expand an inline time
 * field before replying.
 */
package cylerel.shared.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import account.Account;
import app.contract.AsyncPrompt;
import control.Control;
import dialogs.ClipboardUtils;
import dialogs.OrderDialog;
import editor.OrderTimeEditor;
import fields.AccountFields;
import cylerel.activity.base.AsyncActivityHost;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderMessageBuilder;
import cylerel.shared.activity.orders.OrderTypeConfig;
import notification.PromptHandler;
import resources.LayoutIds;
import res.StringIds;
import util.StringUtils;
import utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AsyncDialogManager implements PromptHandler {

    /**
     * Read through isDebugLogging to decide whether prompt lifecycle messages are logged.
     */
    public static boolean debugLogging = true;

    /**
     * Queue of received prompts, newest last; its monitor also guards the two maps below.
     */
    public final List pendingPrompts = new ArrayList();
    /**
     * Maps a prompt id to a Boolean telling whether that prompt's dialog had been shown; it is set
     * to false on arrival and updated when the dialog is torn down.
     */
    public final Map promptShownFlags = new HashMap();
    /**
     * Maps a prompt id to the Bundle saved from its dialog; it holds an empty Bundle on arrival,
     * so the order handler's constructor finds no saved option.
     */
    public final Map promptSavedStates = new HashMap();
    /**
     * The dialog currently on screen, or null; showPromptDialog and showPrompt assign and clear it
     * outside the lock.
     */
    public OrderDialog currentDialog;
    public final AsyncHost host;

    /**
     * Handler for prompts with additional option data: picking such an option expands an inline
     * time editor and a submit control inside the same dialog rather than replying at once.
     */
    public class OrderDialogHandler extends PromptDialogHandler {

        /**
         * The option whose field is expanded; it is also used to dim its button and to look up the
         * field data.
         */
        public String selectedOption;
        /**
         * Time text restored from saved state; when set, it fills the editor instead of the
         * account default.
         */
        public String manualOrderTime;
        /**
         * Created lazily by showOptionField; non-null means the option field has been shown and
         * its state is worth saving.
         */
        public OrderTimeEditor orderTimeField;

        public OrderDialogHandler(final Activity activity, final AsyncPrompt prompt, final Bundle savedState) {
            super(activity, prompt);
            // savedState comes from promptSavedStates; for a fresh prompt it is an empty Bundle,
            // so both values stay null.
            if (!StringUtils.isNull(savedState)) {
                selectedOption = savedState.getString("SELECTED_OPTION");
                manualOrderTime = savedState.getString("MANUAL_ORDER_TIME");
            }
        }

        /**
         * Config handed to the OrderTimeEditor, reporting manual order time as supported and the
         * order as new.
         */
        public final OrderTypeConfig orderTypeConfig = new OrderTypeConfig() {
            @Override public boolean isManualOrderTimeSupported() {
                return true;
            }

            @Override public boolean isNewOrder() {
                return true;
            }
        };

        @Override
        public OrderDialog createDialog(final Activity activity, final int id, final boolean resetLastClosed) {
            final OrderDialog result = super.buildDialog(activity, id, resetLastClosed, true);
            // Keeps the dialog open when a button is picked, so choosing an additional option can
            // reveal the time field instead of closing.
            result.setAutoDismiss(false);

            // Saves only when the editor exists, so a dialog whose option field was never opened
            // saves nothing here; the keys match those read in the constructor.
            result.setSaveStateListener(new OrderDialog.SaveStateListener() {
                @Override public void onSaveState(final Bundle outState) {
                    if (orderTimeField != null) {
                        outState.putString("SELECTED_OPTION", selectedOption);
                        outState.putString("MANUAL_ORDER_TIME", orderTimeField.getTimeText());
                    }
                }
            });

            // After a recreation with a restored selection, re-expands the option field so the
            // user sees the same state.
            if (StringUtils.isNotNull(selectedOption)) {
                showOptionField(result, selectedOption);
            }

            return result;
        }

        /**
         * Show additional option field or send the confirmed reply.
         * @param dialog Dialog.
         * @param confirmedData Confirmed data.
         * */
        @Override
        public void onDialogConfirmed(final OrderDialog dialog, final String confirmedData) {

            // Returning here leaves the dialog open and sends nothing; picking the already
            // selected option again does nothing.
            if (prompt.isAdditionalOption(confirmedData)) {

                if (!StringUtils.equals(selectedOption, confirmedData)) {
                    showOptionField(dialog, confirmedData);
                }
                return;
            }

            // Any other choice is an ordinary reply: the base handler sends it and closes the
            // dialog.
            super.onDialogConfirmed(dialog, confirmedData);
        }

        /**
         * Get fixtagId from asyncPrompt field data.
         * @return Fixtag id.
         * */
        public final int parseFixtagId() {
            // The limit -1 keeps trailing empty fields; only the first comma-separated field is
            // read as the tag, e.g. "12,x" gives 12.
            final String[] optionData = prompt.getOptionFieldData(selectedOption).split(",", -1);
            int result = 0;
            try {
                result = Integer.parseInt(optionData[0]);
            } catch (NumberFormatException e) {
                // A non-numeric first field is logged and yields 0, which matches neither time tag
                // in the callers.
                LogUtils.logErrorWithCause("Additional option field fixtag failed to parse: " + optionData[0], e);
            }
            return result;
        }

        /**
         * Submit additional message with order time if necessary.
         * @param dialog Dialog.
         * */
        public final void submitAdditionalOrder(final OrderDialog dialog) {

            // The reply carries selectedOption as its data and is built like the base reply; the
            // time field is added below.
            final AsyncPrompt additionalPrompt = new AsyncPrompt(getHelpText(), prompt.getReplyId(), prompt.getReplyType(), selectedOption, computeState(new dialogs.ClipboardUtils(dialog.showingCopyText, dialog.isChecked())));

            // orderTimeField is set by now, since the submit control is only wired up inside
            // showOptionField.
            final Long time = orderTimeField.getTime();
            final int fixtagId = parseFixtagId();

            // Only the two time tags add a time field; any other tag is logged, and the reply is
            // still sent with just the additional-order flag.
            if (AccountFields.TIME_ORDER.getTag() == fixtagId) {
                additionalPrompt.addField(AccountFields.TIME_ORDER.valueOf(time));
            } else if (AccountFields.TIME_TRIGGER.getTag() == fixtagId) {
                additionalPrompt.addField(AccountFields.TIME_TRIGGER.valueOf(time));
            } else {
                LogUtils.logError("Unknown fixtagId at additional option field data: " + fixtagId);
            }
            additionalPrompt.addField(AccountFields.ADDITIONAL_ORDER_MESSAGE.valueOf(true));

            // Sending happens on the runner; with no runner instance nothing is sent, yet the
            // dialog is still closed below.
            final TaskRunner runner = TaskRunner.getInstance();
            if (runner != null) {
                runner.execute(new Runnable() {
                    @Override public void run() {
                        Control.getInstance().sendMessage(additionalPrompt, null);
                    }
                });
            }

            // Closes like a normal reply: the dialog is torn down, the prompt dequeued and the
            // next check posted.
            onDialogClosed(dialog);
        }

        /**
         * Show additional option field for the selected option.
         * @param dialog Dialog.
         * @param selectedOption Selected option.
         * */
        public final void showOptionField(final OrderDialog dialog, final String selectedOption) {

            // Qualified because the parameter shadows the field.
            OrderDialogHandler.this.selectedOption = selectedOption;

            final View field = dialog.findViewById(cylerel.app.R.id.additionalOptionField);
            field.setVisibility(View.VISIBLE);

            final View orderTimeView = dialog.findViewById(cylerel.app.R.id.additionalOptionSubmit);
            orderTimeView.setVisibility(View.VISIBLE);

            final TextView orderTimeLabel = (TextView)dialog.findViewById(cylerel.app.R.id.additionalOptionLabel);
            final View orderTimeContainer = dialog.findViewById(cylerel.app.R.id.orderTimeContainer);

            // The editor is built once per handler; later calls for another option reuse it and
            // only relabel the field.
            if (orderTimeField == null) {
                final OrderEntryPresenter.OrderEntryListener emptyListener = OrderEntryPresenter.OrderEntryListener.EMPTY;
                orderTimeField = new OrderTimeEditor(orderTypeConfig, activity, orderTimeContainer, emptyListener);
                // A restored manual time wins over the default taken from the prompt's account.
                if (manualOrderTime == null) {
                    orderTimeField.setAccount(Account.find(prompt.getAccountId()));
                } else {
                    orderTimeField.setTimeText(manualOrderTime);
                }
            }

            // Chooses the label from the tag; an unknown tag is logged and the label is left as it
            // was.
            final int fixtagId = parseFixtagId();
            if (AccountFields.TIME_ORDER.getTag() == fixtagId) {
                orderTimeLabel.setText(StringIds.timeOrderLabel);
            } else if (AccountFields.TIME_TRIGGER.getTag() == fixtagId) {
                orderTimeLabel.setText(StringIds.timeTriggerLabel);
            } else {
                LogUtils.logError("Unknown fixtagId at additional option field data: " + fixtagId);
            }

            // Re-registered on each call; when clicked, the listener reads the handler's current
            // selectedOption.
            orderTimeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    submitAdditionalOrder(dialog);
                }
            });

            final ViewGroup buttonsContainer = dialog.getButtonsContainer();
            final int buttonsCount = buttonsContainer.getChildCount();
            // Each child is cast to Button, so the container must hold only buttons; the one whose
            // text equals the option is dimmed to 0.6 alpha, and the rest are restored to 1.
            for (int i = 0; i < buttonsCount; i++) {
                final Button button = (Button) buttonsContainer.getChildAt(i);
                button.setAlpha(selectedOption.equals(button.getText().toString()) ? 0.6f : 1f);
            }
        }

    }

    /**
     * Default handler: any selected option is sent back at once as a reply prompt, and the dialog
     * is closed.
     */
    public class PromptDialogHandler extends OrderMessageBuilder {
        public final AsyncPrompt prompt;
        public final Activity activity;

        public PromptDialogHandler(final Activity activity, final AsyncPrompt prompt) {
            super(prompt);
            this.activity = activity;
            this.prompt = prompt;
        }

        /**
         * Order matters: showPrompt first stores the dialog's shown flag and state under its id,
         * removePrompt then drops those entries along with the prompt, and only after that is the
         * next check posted so the following prompt can appear.
         */
        public void onDialogClosed(final OrderDialog dialog) {
            AsyncDialogManager.this.showPrompt(activity);
            removePromptById(AsyncDialogManager.this, dialog.getPromptId());

            LogUtils.logWithFlag("Async prompt closed, id=" + dialog.getPromptId(), AsyncDialogManager.isDebugLogging());

            AsyncDialogManager.scheduleDialogCheck(AsyncDialogManager.this);
        }

        /**
         * The reply is built inside the runnable from the prompt's reply id and type, plus the
         * confirmed text and state computed from the dialog's copy text and checkbox.
         */
        public void onDialogConfirmed(final OrderDialog dialog, final String confirmedData) {
            final TaskRunner runner = TaskRunner.getInstance();
            if (runner != null) {
                runner.execute(new Runnable() {
                    @Override public void run() {
                        final AsyncPrompt tosend =
                                new AsyncPrompt(getHelpText(), prompt.getReplyId(), prompt.getReplyType(), confirmedData, computeState(new dialogs.ClipboardUtils(dialog.showingCopyText, dialog.isChecked())));
                        Control.getInstance().sendMessage(tosend, null);
                    }
                });
            }
            // Closes right after scheduling, without waiting for the send.
            onDialogClosed(dialog);
        }

        @Override
        public OrderDialog.OrderDialogListener createListener(final OrderDialog dialog) {
            return new OrderDialog.OrderDialogListener() {
                @Override public void onSelected(final String confirmedData) {
                    onDialogConfirmed(dialog, confirmedData);
                }
            };
        }
    }

    public AsyncDialogManager(final AsyncHost host) {
        this.host = host;
    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    /**
     * True only when both ids are non-null and equal; a null dialog or prompt gives false.
     */
    public static boolean isPromptAlreadyShown(final OrderDialog d, final AsyncPrompt prompt) {
        return StringUtils.isNotNull(d != null ? d.getPromptId() : null)
                && StringUtils.isNotNull(prompt != null ? prompt.getId() : null)
                && StringUtils.equals(
                        d != null ? d.getPromptId() : null,
                        prompt != null ? prompt.getId() : null);
    }

    /**
     * Static forms of scheduleShowPrompt and removePrompt, called from the handler classes.
     */
    public static void scheduleDialogCheck(final AsyncDialogManager d) {
        d.scheduleShowPrompt();
    }

    public static void removePromptById(final AsyncDialogManager d, final String prompt) {
        d.removePrompt(prompt);
    }

    /**
     * Enqueueing is atomic with the canShowPrompt check; display is posted through the host after
     * the lock is released.
     */
    @Override public void onAsyncPromptReceived(final AsyncPrompt prompt) {

        final String promptId = prompt.getId();
        LogUtils.logWithFlag("Async prompt received, id=" + promptId, isDebugLogging());

        // Refused prompts are not stored at all, so a later check never shows them.
        boolean showPrompt = false;
        synchronized (pendingPrompts) {
            showPrompt = canShowPrompt(prompt);
            if (showPrompt) {
                pendingPrompts.add(prompt);
                promptShownFlags.put(prompt.getId(), Boolean.FALSE);
                promptSavedStates.put(prompt.getId(), new Bundle());
            }
        }
        if (showPrompt) {
            scheduleShowPrompt();

            LogUtils.logWithFlag("Async prompt shown, id=" + promptId, isDebugLogging());
        } else {
            LogUtils.logWithFlag("Async prompt not shown, id=" + promptId, isDebugLogging());
        }
    }

    /**
     * Tears down the displayed dialog rather than showing one: it removes the dialog from the
     * activity and, under the lock, records the current dialog's shown flag and saved state under
     * its prompt id so it can be rebuilt.
     */
    @Override public void showPrompt(Activity activity) {

        // 145 is the dialog id of the async prompt
        activity.removeDialog(145);
        synchronized (pendingPrompts) {
            if (currentDialog != null) {
                promptShownFlags.put(currentDialog.getPromptId(), currentDialog.wasShown());
                promptSavedStates.put(currentDialog.getPromptId(), currentDialog.onSaveInstanceState());
            }
        }
        currentDialog = null;
    }

    /**
     * Empties the queue and both maps, then posts a check; with nothing queued, that check only
     * tears down a dialog still on screen.
     */
    @Override public void clear() {
        synchronized (pendingPrompts) {
            pendingPrompts.clear();
            promptShownFlags.clear();
            promptSavedStates.clear();
        }
        scheduleShowPrompt();
    }

    /**
     * Shows the newest queued prompt, or removes the dialog when the queue is empty; it does
     * nothing unless the activity is an AsyncActivityHost that allows recreating the dialog.
     */
    @Override public void dismissPrompt(Activity activity) {

        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost)activity).allowAsyncDialogRecreate()) {

            AsyncPrompt prompt;
            Boolean wasDialogShown = null;

            synchronized (pendingPrompts) {
                final int size = pendingPrompts.size();
                if (size > 0) {
                    // Takes the last element, so a newer prompt displaces an older one, which
                    // stays queued and reappears once the newer one is closed.
                    prompt = (AsyncPrompt) pendingPrompts.get(size - 1);
                    if (prompt != null) {
                        wasDialogShown = (Boolean) promptShownFlags.get(prompt.getId());
                    }
                } else {
                    prompt = null;
                }
            }

            if (prompt != null) {
                // Skips redrawing when this prompt is already on screen; otherwise the current
                // dialog's state is saved before the new one is built, and a missing flag counts
                // as not shown.
                if (!isPromptAlreadyShown(currentDialog, prompt)) {
                    showPrompt(activity);
                    showPromptDialog(activity,
                            prompt,
                            wasDialogShown != null
                                    ? wasDialogShown.booleanValue()
                                    : false);
                }
            } else if (currentDialog != null) {
                // The queue has emptied while a dialog is still up, e.g. after clear, so the
                // dialog is torn down.
                showPrompt(activity);
            }
        }
    }

    @Override public OrderDialog getDialog() {
        return currentDialog;
    }

    /**
     * Every check goes through host.post, so it runs later rather than inside the caller.
     */
    public final void scheduleShowPrompt() {
        host.post(new Runnable() {
            @Override public void run() {
                showPendingDialog();
            }
        });
    }

    public final PromptDialogHandler createDialogHandler(final Activity activity, final AsyncPrompt prompt) {
        return new PromptDialogHandler(activity, prompt);
    }

    public final OrderDialogHandler createOrderDialogHandler(final Activity activity, final AsyncPrompt prompt) {
        synchronized (pendingPrompts) {
            // Read under the lock; the Bundle is the one stored on arrival or by the last
            // teardown.
            return new OrderDialogHandler(activity, prompt, (Bundle) promptSavedStates.get(prompt.getId()));
        }
    }

    public final void showPendingDialog() {
        // Skipped when there is no activity or no connection; the prompt stays queued for a later
        // check.
        if (host.activity() != null && Control.getInstance().isConnected()) {
            dismissPrompt(host.activity());
        }
    }

    /**
     * A one-time prompt that ClipboardUtils reports as dismissed for its id is refused, as is the
     * prompt already in the current dialog.
     */
    public final boolean canShowPrompt(final AsyncPrompt prompt) {
        final String hostPromptId = prompt.getId();
        final boolean skipShow = prompt.isOneTime() && ClipboardUtils.isDismissed(hostPromptId);
        return !skipShow && ((AsyncDialogManager.isPromptAlreadyShown(currentDialog, prompt) ? false : true));
    }

    /**
     * A null id is ignored; only the first prompt with a matching id is removed, along with its
     * map entries.
     */
    public final void removePrompt(final String id) {
        if (id != null) {
            synchronized (pendingPrompts) {
                for (final Iterator it = pendingPrompts.iterator(); it.hasNext();) {
                    if (StringUtils.equals(((AsyncPrompt)it.next()).getId(), id)) {
                        promptShownFlags.remove(id);
                        promptSavedStates.remove(id);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    public final void showPromptDialog(final Activity activity, final AsyncPrompt prompt, boolean wasDialogShown) {

        // Prompts without additional option data get the plain reply handler; the rest get the
        // order handler seeded with their saved state.
        final PromptDialogHandler handler =
                StringUtils.isNull(prompt.getAdditionalOptionData()) ? createDialogHandler(activity, prompt) : createOrderDialogHandler(activity, prompt);

        // wasDialogShown is passed as the resetLastClosed argument.
        currentDialog = handler.createDialog(activity, 145, wasDialogShown);
        currentDialog.show();
    }

}
