/*
 * Runs a screen subscription through one current state at a time and keeps the bound screen in
 * step with it. States become current on the worker thread, either through each state's stateTask
 * or through clearStateAsync, which change currentState under stateLock and then post
 * checkStatesAction through handler to the main looper. There checkStates2 compares currentState
 * with boundState; when they differ, or the bound one is busy, it stops and resets the old bound
 * state and then prepares and shows the new one, but only while an activity is bound. Binding and
 * unbinding a screen run the same check and release, and the nested State subclasses supply
 * progress dialogs, text and button dialogs, toasts, immediate actions and tooltips. The class
 * also opens links: it sends each one by scheme to a web-app activity, an SSO link, a mobile tool,
 * trading settings or a plain view intent, and it resolves link types from the links store or by a
 * request with a cancelable progress.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.broker.AppServices;

import common.LinkInfo;
import util.StringUtils;

import scannercore.ContractDetails;
import control.Control;
import control.ControlFlags;
import control.LinksManager;
import control.LogonStateUtils;
import control.PricePanel;

import dialogs.BaseTwsDialog;
import dialogs.OrderDialog;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.FragmentMode;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.AppWorker;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.SharedPersistentStorage;
import cylerel.shared.ui.ProgressDialog;
import cylerel.shared.ui.component.LinkTextView;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.LinksUtils;
import cylerel.shared.util.MobileTool;
import cylerel.shared.util.PictureInPictureUtils;
import cylerel.shared.util.SystemNavigationUtils;
import cylerel.shared.web.WebAppUrlData;

import java.util.List;
import java.util.Map;

import l10n.L10nUtils;

import links.LinkItem;
import links.LinkRequests;
import links.LinkResponseHandler;
import links.LinksCallback;

import localization.ContractStrings;

import navigation.AccountNavigator;

import resources.ColorIds;
import res.StringIds;
import resources.ViewIds;

import ssoserver.AuthHeader;
import ssoserver.RestWebAppSsoParamsMgr;

import com.google.android.gms.common.util.CollectionUtils;
import utils.LinkUtils;
import utils.LogManager;
import utils.MessageLink;
import utils.TextFormatUtils;

/**
 * Subscription that drives its UI through states.
 *
 * A state is made current on the worker thread. On the UI thread the current state is bound
 * to the activity (prepared and shown) while an activity is bound; the bound state is stopped
 * and reset when it changes or when the activity or fragment is unbound.
 */
public abstract class StatefulSubscriptionActivity extends BaseSubscription {

    /**
     * Shared no-op Runnable, used where a message needs an action but the caller has none
     * (showMessage, and the default onHide of the outer showMessage).
     */
    public static final Runnable EMPTY_ACTION = () -> doNothing();

    //message and link shown by the link error dialog
    public static MessageLink pendingLink;

    //Current checkStates performed through the UI handler
    public final Runnable checkStatesAction = () -> runCheckStates();
    //Closes the screen if the activity is still alive
    public final Runnable finishAction = () -> finishActivityIfAlive();

    /**
     * Each constructor calls initHandler so that scheduleCheckStates has a main-looper handler to
     * post to once a screen is bound.
     */
    public StatefulSubscriptionActivity(Activity a) {
        super(a);
        initHandler();
    }

    public StatefulSubscriptionActivity(SubscriptionKey sk, boolean canSkipStartupModeCheck) {
        super(sk, canSkipStartupModeCheck);
        initHandler();
    }

    /**
     * Passes true for canSkipStartupModeCheck.
     */
    public StatefulSubscriptionActivity(SubscriptionKey sk) {
        this(sk, true);
    }

    /** A state of the subscription's screen (ActivityState and the dialog states build on it). */
    public abstract class State {

        /**
         * Replaces any earlier current state without calling its clear or stop hooks; the replaced
         * state is stopped only when the next UI check sees that the current state changed.
         */
        public void setupCurrentState() {
            synchronized (stateLock) {
                currentState = this;
            }

            // Logs outside the lock, so by the time this line runs another thread may already have
            // replaced the state it names.
            getLogger().log(".setupCurrentState setting current state - " + getStateName());
        }

        //Runs the state (worker thread); by default its action
        public void onRun() {
            // stateTask calls this right after the state becomes current; by default it runs
            // actionImpl through doAction on the worker thread.
            doAction();
        }
        //The bound state is released. Hide what has been shown
        public void onStop() {
            // Called by releaseBoundState on the UI thread, before reset.
            hide();
        }
        //Show it.
        public void onShow() {
            // Called by checkStates2 right after onPrepare, once this state has become the bound
            // state.
            show();
        }

        /** The state's work, run on the worker by doAction. */
        public void actionImpl() { }

        /** Shows the state on the bound activity (show() calls it when one is bound). */
        public void showImpl(Activity activity) { }

        /** Told when the state is started, before it runs. */
        public void onStart() { }

        public void doAction() {
            actionImpl();
        }

        /**
         * Does nothing when no activity is bound, so a state shown too early shows nothing until a
         * later check binds it again.
         */
        public void show() {
            Activity a = activity();
            if (a != null) {
                showImpl(a);
            }
        }

        public void hide() { }

        /**
         * Used for log lines; an anonymous subclass yields an empty simple name.
         */
        public String name() {
            return getClass().getSimpleName();
        }

        public boolean isModal() {
            return false;
        }

        /** Makes this the current state (on the calling thread, without running it). */
        public void makeCurrent() {
            // No UI check is scheduled here, so the screen changes only at the next
            // scheduleCheckStates.
            setupCurrentState();
        }

        /** Makes this the current state on the worker and runs it. */
        public void start() {
            // onStart runs on the calling thread, while the state becomes current later, when the
            // worker runs stateTask.
            onStart();
            startAction();
        }

        /** Clears this state when it is current; true when it was. */
        public boolean finish() {
            // The flag is read under the lock at call time, but the clearing is posted and
            // compares again when it runs, so a state replaced in between is reported as current
            // yet left alone.
            boolean current;
            synchronized (stateLock) {
                current = currentState == this;
            }
            clearStateAsync(this);
            return current;
        }

        public void onPrepare() { }

        //Runs on the worker thread: makes this state current, runs it and schedules the UI check
        public Runnable stateTask = new Runnable() {
            @Override
            public void run() {
                // The state is made current before onRun, so onRun can clear it (as ImmediateState
                // does with autoClose) before the UI check looks at it.
                setupCurrentState();
                onRun();

                // Scheduled last, so the UI check sees the outcome of onRun; an ImmediateState
                // that cleared itself is never bound.
                scheduleCheckStates();
            }
        };

        public void startAction() {
            // A null worker means it has already been destroyed; the state is then not made
            // current at all and only an error is logged.
            AppWorker w = AppWorker.getInstance();
            if (w != null) {
                w.postTask(stateTask);
            } else {
                String msg = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed",
                                           getClass().getName());

                // When the app log manager is gone too, the message goes to the platform log under
                // the fixed tag instead.
                if (LogManager.getInstance() != null) {
                    getLogger().err(msg);
                } else {
                    Log.e("aTws", msg);
                }
            }
        }

        /**
         * When true, checkStates2 releases and binds this state again even though it is still the
         * bound one.
         */
        public boolean isBusy() {
            return false;
        }

        /**
         * Returns false and changes nothing when another state, or none, is current; the lock is
         * re-entrant, so clearStateAsync can call this while it already holds stateLock.
         */
        public boolean clearCurrentState() {
            synchronized (stateLock) {
                if (currentState != this) {
                    return false;
                }

                getLogger().log(".clearCurrentState clearing state - " + getStateName());
                currentState = null;
            }
            return true;
        }

        /**
         * Delegates to name(), so subclasses that override name() also change the log text.
         */
        public String getStateName() {
            return name();
        }

        /** This is the subscription's current state (started and not cleared or replaced). */
        public boolean isActive() {
            // Reads the volatile field without taking the lock, so the answer can go stale right
            // away.
            return currentState == this;
        }

        /**
         * Called by releaseBoundState after onStop, so a state can drop what it built for the
         * screen it was shown on.
         */
        public void reset() { }
    }

    //Dialog states
    public abstract class DialogState extends ActivityState {
        /**
         * Built by onPrepare when the state is bound, dismissed by onStop, and dropped by reset
         * when the state is released.
         */
        public Dialog dialog;
        public boolean reattached;
        /** False: the state has no dialog of its own and shows itself through show(). */
        public final boolean ownDialog;

        /**
         * By default the state builds and shows its own dialog.
         */
        public DialogState() {
            this(true);
        }

        public DialogState(boolean ownDialog) {
            this.ownDialog = ownDialog;
        }

        //Simpliest cases - activity-related dialogs
        public Dialog createDialog() {
            // Returns null when no activity is bound, and onShow then shows nothing.
            Activity a = activity();
            return a != null ? createDialog(a) : null;
        }

        /** The dialog for the bound activity; none by default. */
        public Dialog createDialog(Activity activity) {
            return null;
        }

        @Override
        public void onShow() {
            // A state without its own dialog shows itself through show(), which calls showImpl
            // only when an activity is bound.
            if (!ownDialog) {
                show();
            } else if (dialog != null) {
                dialog.show();
            }
        }

        //Dialog is ready to show.
        @Override
        public void onPrepare() {
            // reattached: this state had built a dialog before (set by reset when the screen was unbound).
            dialog = ownDialog && shouldShow() ? createDialog() : null;
        }

        /** Whether the state has something to show now; a state that waits for data says false. */
        public boolean shouldShow() {
            return true;
        }

        /** True while createDialog rebuilds a dialog this state had shown before. */
        public boolean isReattached() {
            return reattached;
        }

        public Dialog dialog() {
            return dialog;
        }

        /** Hides (dismisses) or shows again the dialog built for this state. */
        public void setVisible(boolean visible) {
            // Reads the field once, so the null check and the show or dismiss act on the same
            // dialog.
            Dialog d = dialog;
            if (d == null) {
                return;
            }
            if (visible) {
                d.show();
            } else if (d.isShowing()) {
                d.dismiss();
            }
        }

        /** Makes this state current and runs it, so the screen shows it on its next check. */
        public void activate() {
            // Same as startAction: the state becomes current on the worker and the next UI check
            // prepares and shows it.
            startAction();
        }

        //Dialog is no longer needed - stop it.
        @Override
        public void onStop() {
            // The field keeps the dismissed dialog until reset, so reset can still tell that a
            // dialog had been built.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Empty, so stateTask only makes a dialog state current and schedules the check;
         * actionImpl is not run (AsyncState restores it).
         */
        @Override
        public void onRun() {}

        @Override
        public void reset() {
            // For example, a state whose dialog was shown and whose screen is unbound gets
            // reattached set to true here, and its next onPrepare can see that through
            // isReattached.
            reattached = dialog != null;
            dialog = null;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }
    }

    public abstract class KeepableDialogState extends DialogState {
        public boolean wasShowing;

        @Override
        public void reset() {
            // The dialog built for this state must be an OrderDialog, since the cast is applied to
            // any non-null dialog.
            OrderDialog od = (OrderDialog) getDialog();

            // The checked flag is saved only while the state is not busy, so a busy reset keeps
            // the value saved before.
            if (od != null && !isBusy()) {
                wasShowing = od.isChecked();
            }

            // The parent reset records reattached and drops the dialog, so it must come after the
            // dialog was read above.
            super.reset();
        }

        @Override
        public void onStop() {
            // The dialog is dismissed first and then removed from its owner activity under
            // getDialogId, which drops the managed copy the activity keeps.
            super.onStop();

            OrderDialog od = (OrderDialog) getDialog();
            if (od != null) {
                Activity a = od.getOwnerActivity();
                if (a != null) {
                    a.removeDialog(getDialogId());
                }
            }
        }

        @Override
        public void onShow() {
            // Only refreshes an OrderDialog; unlike DialogState.onShow it does not call show on
            // the dialog.
            if (getDialog() instanceof OrderDialog) {
                ((OrderDialog) getDialog()).refresh();
            }
        }

        public abstract int getDialogId();

        public void setWasShowing(boolean alreadyShowing) {
            wasShowing = alreadyShowing;
        }

        public boolean isWasShowing() {
            return wasShowing;
        }
    }

    //Dialog starts action and shows 'progress' dialog
    public class ProgressState extends DialogState {
        /**
         * Passed to the ProgressDialog; when false the user cannot cancel it, so cancelListener
         * never fires.
         */
        public final boolean cancelable;

        /** Shows the progress: it becomes the current state and its dialog is shown. */
        public void show() {
            // Showing means starting: the state becomes current on the worker, and the next UI
            // check builds and shows its dialog.
            startAction();
        }

        /** Hides the progress when it is the current state (its dialog is dismissed). */
        public void hide() {
            // The clearing is posted to the worker and applies only if this state is still current
            // then.
            dismissState(this);
        }

        //Default progress message
        public String message;
        /**
         * Run when the user cancels the dialog; null means canceling runs nothing.
         */
        public Runnable action;

        /**
         * Reads the action field at cancel time, so an action set after the dialog was built still
         * applies.
         */
        public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (action != null) {
                    action.run();
                }
            }
        };

        public ProgressState(boolean canBeCanceled) {
            this(canBeCanceled, null);
        }

        /**
         * The onHide argument becomes the cancel action, not an action run on hide.
         */
        public ProgressState(boolean canBeCanceled, Runnable onHide) {
            cancelable = canBeCanceled;
            action = onHide;
            // Each new instance starts with the localized default progress text; setMessage2
            // replaces it.
            message = L10nUtils.getString(StringIds.progressMessage);
        }

        @Override
        public Dialog createDialog() {
            Activity a = activity();
            ProgressDialog pd = null;

            if (a != null) {
                // The theme attribute is resolved to the style resource id the ProgressDialog is
                // built with.
                TypedValue typedvalue = new TypedValue();
                a.getTheme().resolveAttribute(ColorIds.progressDialogTheme, typedvalue, true);

                pd = new ProgressDialog(a, typedvalue.resourceId);

                pd.setMessage(message);
                pd.setCancelable(cancelable);
                pd.setOnCancelListener(cancelListener);
                // Indeterminate, since no progress amount is ever reported.
                pd.setIndeterminate(true);
            }

            return pd;
        }

        public void setAction(Runnable act) {
            action = act;
        }

        public void setMessage2(String msg) {
            message = msg;
        }
    }

    public abstract class ImmediateState extends ActivityState {
        /**
         * When true, onRun clears the state straight after runAction, so the UI check scheduled by
         * stateTask normally finds nothing to bind.
         */
        public final boolean autoClose;

        public ImmediateState(boolean shouldBeCleared) {
            autoClose = shouldBeCleared;
        }

        @Override
        public void onShow() { }

        @Override
        public void onStop() { }

        @Override
        public void onRun() {
            // runAction runs on the worker, while the state is already current and before any UI
            // check.
            runAction();

            //auto clear and notify to get the next state
            if (autoClose) {
                clearCurrentState();
            }
        }

        public abstract void runAction();
    }

    //Progress dialog whose cancel action is given when it starts
    public class RunnableDialogState extends ProgressState {
        /**
         * Cancelable, with no action until startWith sets one.
         */
        public RunnableDialogState() {
            super(true);
        }

        /**
         * The action is stored before the task is posted, so canceling the dialog always finds the
         * new action.
         */
        public void startWith(Runnable act) {
            setAction(act);
            startAction();
        }

        /**
         * The clearing is posted and ends this state only if it is still current when it runs; the
         * UI check follows.
         */
        public void clearAndCheck() {
            clearStateAsync(this);
        }
    }

    //Cancelable progress dialog
    public class CancelableState extends ProgressState {
        public CancelableState() {
            // Canceling this progress runs finishAction, which closes the screen if it is not
            // already finishing.
            super(true, finishAction);
        }
    }

    public class FinishState extends ActionState {
        @Override
        public void performAction(Activity a) {
            // Runs on the UI thread from ActionState.onShow; in single-fragment mode this finishes
            // the activity, otherwise it pops the back stack.
            closeScreen(a);
        }
    }

    public class ToastState extends ActionState {
        public String text;
        public int duration;

        /**
         * msg is a string resource id, turned into text right away through L10nUtils.
         */
        public ToastState(int msg, int dur) {
            text = L10nUtils.getString(msg);
            duration = dur;
        }

        /**
         * Empty text and a short duration, meant to be replaced through showText.
         */
        public ToastState() {
            text = "";
            duration = Toast.LENGTH_SHORT;
        }

        @Override
        public void performAction(Activity a) {
            // Called from ActionState.onShow on the UI thread, once the state is bound.
            createToast().show();
        }

        public Toast createToast() {
            // Uses the bound activity as the context, since onShow only calls performAction when
            // one is bound.
            return Toast.makeText(activity(), text, duration);
        }

        /**
         * The new text and duration are set before the state starts, and the toast appears when
         * the UI check binds the state.
         */
        public void showText(String msg, int dur) {
            text = msg;
            duration = dur;

            startAction();
        }
    }

    public abstract class ActionState extends ImmediateState {
        public boolean finished;

        public ActionState() {
            // autoClose is false, so the state stays current after the worker runs it and is
            // cleared only after it has been shown.
            super(false);
        }

        @Override
        public void onShow() {
            Activity a = activity();

            if (a != null) {
                // Reset before performAction, so a state that ran while no activity was bound
                // stops reporting busy.
                finished = false;

                //PerformAction
                performAction(a);

                // Clears this state on the worker; the next UI check then releases it, so each
                // start performs the action once.
                scheduleCheck();
            } else {
                //keep the state busy so it is shown once an activity is bound
                finished = true;
            }
        }

        @Override
        public boolean isBusy() {
            // true only after onShow ran with no activity, which makes checkStates2 release and
            // bind the state again at the next check.
            return finished;
        }

        /**
         * All the work happens in performAction on the UI thread; nothing runs on the worker.
         */
        @Override
        public void runAction() { }

        public void scheduleCheck() {
            clearStateAsync(this);
        }

        public abstract void performAction(Activity a);
    }

    public class TextDialogState extends DialogState {
        /**
         * Set on the worker by showMessageThen and read on the UI thread when the dialog is built.
         */
        public String message;
        public Runnable action;
        //Set while the message waits to be shown
        public boolean pending;

        @Override
        public boolean isBusy() {
            // A new message on a state that is already bound marks it pending, so checkStates2
            // builds its dialog again with the new text instead of keeping the old one.
            return pending;
        }

        public Runnable getAction() {
            return action;
        }

        public String getMessage() {
            return message;
        }

        public String message() {
            return message;
        }

        @Override
        public void onPrepare() {
            // Cleared before the dialog is built, so the next check does not bind the same message
            // again.
            pending = false;

            super.onPrepare();
        }

        /**
         * Overridable builder; TooltipDialogState replaces it to put links into the text.
         */
        public Dialog createDialog(Activity owner, String msg, Runnable onHide) {
            return BaseUIUtil.createTextDialog(owner, msg, onHide);
        }

        /**
         * Clears this state when its dialog is hidden, so the screen drops the dialog at the next
         * check.
         */
        public Runnable defaultAction = new Runnable() {
            @Override
            public void run() {
                clearStateAsync(TextDialogState.this);
            }
        };

        //Sets the message and its action and makes this state current
        public void showMessageThen(String str, Runnable act) {
            final String fStr = str;
            final Runnable fAct = act;

            // Runs on the worker so that the fields, the current state and the check happen in
            // order with other state changes; it does not go through stateTask, so onRun is not
            // called.
            final Runnable stateAction = new Runnable() {
                @Override
                public void run() {
                    message = fStr;
                    action = fAct;
                    pending = true;

                    setupCurrentState();
                    scheduleCheckStates();
                }
            };

            // Posted to the worker instance read at call time.
            AppWorker.getInstance().postTask(stateAction);
        }

        //As a default action
        public void showDefault(String msg) {
            // Hiding the dialog then only clears this state.
            showMessageThen(msg, defaultAction);
        }

        /** The text with the default action (hiding clears the state). */
        public void showText(String msg) {
            showText(msg, defaultAction);
        }

        /** The text, and the action run when its dialog is hidden. */
        public void showText(String msg, Runnable onHide) {
            showMessageThen(msg, onHide);
        }

        @Override
        public Dialog createDialog() {
            Activity a = activity();

            Dialog d = null;
            // An empty message or no bound activity gives no dialog, and onShow then shows
            // nothing.
            if (a != null && StringUtils.isNotEmpty(message)) {
                // The text passes through TextFormatUtils before it goes into the dialog.
                d = createDialog(a, TextFormatUtils.formatText(message), action);
                // Canceling runs the same action as hiding, so back or a tap outside ends the
                // message the same way as the button.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        action.run();
                    }
                });
            }

            return d;
        }
    }

    public class MessageState extends TextDialogState {
        public void showMessage(String msg) {
            // Hiding still clears this state, through the wrapper built in showMessageWithAction.
            showMessageWithAction(msg, EMPTY_ACTION);
        }

        /** An error is shown as the message. */
        public void showError(String message) {
            showMessage(message);
        }

        //Message state that continues actions and clear state
        public void showMessageWithAction(String msg, Runnable onHide) {
            final Runnable fAct = onHide;
            // The clearing is only posted to the worker, so fAct runs while this state is still
            // current; for example onHide can start another state, and the posted clear then
            // leaves that new one in place.
            final Runnable stateAction = new Runnable() {
                @Override
                public void run() {
                    clearStateAsync(MessageState.this);
                    fAct.run();
                }
            };

            showMessageThen(msg, stateAction);
        }
    }

    /** A message whose dialog the subclass builds; dismissAction() clears it. */
    public class MessageDialogState extends MessageState {
        /**
         * The returned action clears this state when its dialog is dismissed.
         */
        public Runnable dismissAction() {
            return defaultAction;
        }
    }

    public abstract class ButtonsDialogState extends TextDialogState {
        /**
         * Built once in the constructor and handed to the dialog builder; each one clears the
         * state and then calls the matching callback.
         */
        public final Runnable onPositive;
        public final Runnable onNegative;
        public final Runnable onNeutral;

        public final int titleId;
        public final int bodyId;
        public int countLimit;

        /**
         * Integer.MAX_VALUE as countLimit, with the default title and body strings.
         */
        public ButtonsDialogState() {
            this(StringIds.buttonsDialogTitle, StringIds.buttonsDialogBody, Integer.MAX_VALUE);
        }

        public ButtonsDialogState(int title, int body, int cntLimit) {
            onPositive = () -> runPositive();
            onNegative = () -> runNegative();
            onNeutral  = () -> runNeutral();

            titleId = title;
            bodyId  = body;
            // Passed to buildDialog as lim each time the dialog is built, so setCountLimit affects
            // only dialogs built afterwards.
            countLimit = cntLimit;
        }

        public void setCountLimit(int cnt) {
            countLimit = cnt;
        }

        public final void runPositive() {
            // The clearing is posted first, but it runs on the worker later, so onPositiveAction
            // runs while this state is still current.
            clearStateAsync(this);
            onPositiveAction();
        }

        public final void runNegative() {
            clearStateAsync(this);
            onNegativeAction();
        }

        public final void runNeutral() {
            clearStateAsync(this);
            onNeutralAction();
        }

        //Runnables
        public abstract void onNegativeAction();

        public void onNeutralAction() { }

        public abstract void onPositiveAction();

        @Override
        public Dialog createDialog() {
            Activity a = activity();
            // Uses the message set by showMessageThen together with the title and body ids given
            // to the constructor.
            return (a != null) ? buildDialog(a, getMessage(), titleId, bodyId,
                            countLimit, onPositive, onNegative, onNeutral)
                    : null;
        }

        /**
         * Overridable, so a subclass can build the dialog in another way with the same actions.
         */
        public Dialog buildDialog(Activity a, String msg, int title, int body, int lim, Runnable posAction, Runnable negAction, Runnable useAction) {
            return BaseUIUtil.createButtonsDialog(a, msg, title, body, lim, posAction, negAction, useAction);
        }
    }

    /**
     * A yes/no question: showQuestion makes it current; the answer runs onYes or onNo. Yes is the first word (the
     * negative button's, as ButtonsDialogState orders them), no the second (the neutral one's).
     */
    public abstract class QuestionState extends ButtonsDialogState {
        public QuestionState() {
            // The yes and no string ids go in as the title and body ids of ButtonsDialogState.
            super(cylerel.app.R.string.YES, cylerel.app.R.string.NO, Integer.MAX_VALUE);
        }

        public QuestionState(int yes, int no, int countLimit) {
            super(yes, no, countLimit);
        }

        public abstract void onYes();

        public abstract void onNo();

        @Override
        public final void onPositiveAction() {
            onYes();
        }

        @Override
        public final void onNegativeAction() {
            onYes();
        }

        @Override
        public final void onNeutralAction() {
            onNo();
        }

        /** Canceling the question counts as no. */
        public void showQuestion(String question) {
            // The question is shown with onNeutral as its action, so hiding or canceling it runs
            // runNeutral, which clears the state and calls onNo.
            showMessageThen(question, onNeutral);
        }
    }

    /**
     * Waits for background work that doAction starts, with a progress shown meanwhile; canceling
     * the progress runs onCancel. finish() ends the wait (true when it was still waiting).
     */
    public class AsyncState extends ProgressState {
        public AsyncState(boolean cancelable, Runnable onCancel) {
            super(cancelable, onCancel);
        }

        @Override
        public void onRun() {
            // Unlike DialogState, whose onRun is empty, this runs actionImpl on the worker right
            // after the state becomes current and before the UI check.
            doAction();
        }
    }

    //Dialog states
    public class ResultDialogState extends MessageState {
        /**
         * Passed through to createResultDialog, which picks the dialog from it.
         */
        public final int dialogType;
        /**
         * When true, the dialog gets a dismiss callback that clears this state; when false it gets
         * null.
         */
        public final boolean cancelable;
        public String url;

        public ResultDialogState(int type) {
            this(type, true);
        }

        public ResultDialogState(int type, boolean caplable) {
            dialogType = type;
            cancelable = caplable;
        }

        public void showWithLink(String msg, String linkUrl) {
            // The url is set before the message is posted, so the dialog built from them shows the
            // link.
            url = linkUrl;
            // When hidden, the MessageState wrapper clears this state and then closes the screen
            // if an activity is still bound.
            showMessageWithAction(msg, new Runnable() {
                @Override
                public void run() {
                    Activity a = activity();
                    if (a != null) {
                        closeScreen(a);
                    }
                }
            });
        }

        public final void onDismissed() {
            // The clearing is posted and applies only if this state is still current when it runs.
            clearStateAsync(this);
        }

        @Override
        public Dialog createDialog() {
            Activity a = activity();

            Dialog d = null;
            if (a != null) {
                // Pairs the current message with the url saved by showWithLink, which may be null.
                MessageLink ml = new MessageLink(getMessage(), url);
                d = BaseUIUtil.createResultDialog(a, dialogType, ml,
                                                  getAction(), cancelable ? () -> onDismissed() : null);
            }

            return d;
        }
    }

    /**
     * Posted to the worker so it is ordered with stateTask and other posted changes; a null
     * checkedState clears whatever is current, otherwise only that state. For example, with A
     * bound and B made current later, clearStateAsync(A) leaves B alone.
     */
    public void clearStateAsync(final State checkedState) {
        // Keeps the outer instance for the anonymous Runnable below.
        final StatefulSubscriptionActivity tmp = this;
        Runnable action  = new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        if (checkedState == null || checkedState == currentState) {
                            currentState.clearCurrentState();
                        }
                    }
                }

                //Another state may have been set meanwhile: check the states
                //AFTER clearing the current one
                tmp.scheduleCheckStates();
            }
        };

        // The worker is read when this method is called, not when the task runs.
        AppWorker.getInstance().postTask(action);
    }

    /**
     * Guards writes to currentState; readers that need a consistent view, such as checkStates2,
     * read it under this lock.
     */
    public final Object stateLock = new Object();

    /**
     * Written on the worker and read from any thread by scheduleCheckStates; null means UI checks
     * are not posted.
     */
    public volatile Handler handler;
    /**
     * The state most recently made current on the worker, or null once cleared.
     */
    public volatile State currentState;
    /**
     * The state last shown on the screen; checkStates2 and releaseBoundState read and write it
     * without the lock.
     */
    public State boundState;
    /**
     * Created lazily by getWebAppState and then reused.
     */
    public WebAppLauncher webAppState;

    public State getCurrentState() { return currentState; }

    public WebAppLauncher getWebAppState() {
        if (webAppState == null) {
            webAppState = new WebAppLauncher(this);
        }
        return webAppState;
    }

    public State getBoundState() { return boundState; }

    /** A state written with onShow/onStop/onRun. */
    public abstract class ActivityState extends State {
        /** Makes this state current and runs it, so the screen shows it (enter) on its next check. */
        public void activate() {
            // The state becomes current on the worker, and the next UI check shows it and calls
            // enter.
            startAction();
        }

        /** The screen shows the state (it became the bound state): enter. */
        @Override
        public void onShow() {
            // Shows through the parent first, then calls enter; a non-sticky state is cleared
            // right after, so the next check stops it and calls exit.
            super.onShow();
            enter();
            if (!isSticky()) {
                clearStateAsync(this);
            }
        }

        /** The state is no longer shown (another one replaced it, or it was cleared): exit. */
        @Override
        public void onStop() {
            // exit runs before the parent's hide.
            exit();
            super.onStop();
        }

        /** Released after it was shown: clear what it holds. */
        @Override
        public void reset() {
            // The subclass's clear runs before the parent reset.
            clear();
            super.reset();
        }

        /** Hooks: the state is shown / no longer shown / released; nothing by default. */
        public void enter() { }

        public void exit() { }

        public void clear() { }

        /** The state stays current once shown (the default); a state that is not is cleared right after enter. */
        public boolean isSticky() {
            return true;
        }
    }

    /** The current state, null when none. */
    public State currentState() {
        return currentState;
    }

    /**
     * Same value as currentState(); kept for callers that use this name.
     */
    public State activeState() {
        return currentState();
    }

    /** Makes the state current (null: clears the current one). */
    public void setState(State state) {
        // Passing null clears whatever state is current, after the worker runs the posted task.
        if (state == null) {
            clearStateAsync(null);
        } else {
            // The state becomes current on the worker; nothing changes at once.
            state.startAction();
        }
    }

    public void clearState(State state) {
        // Same as dismissState and updateState(State): each one posts a clear that applies only
        // while that state is still current.
        clearStateAsync(state);
    }

    public void dismissState(State state) {
        clearStateAsync(state);
    }

    /** Brings the state's showing up to date: it ends if it is current (a progress goes). */
    public void updateState(State state) {
        clearStateAsync(state);
    }

    /** Brings the screen up to date with the current state. */
    public void updateState() {
        // Only posts a UI check; the current state does not change.
        scheduleCheckStates();
    }

    /** Told when a screen has been bound to this subscription and shows its state. */
    public void onActivityShown(Activity activity) { }

    public static Intent createBrowserIntent(Uri uri) {
        // The view intent is resolved by whatever app handles the uri.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started from the application context (logout), so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returned without starting it; the caller starts it.
        return intent;
    }

    /**
     * Made lazily by showMessage and reused, so a new message replaces the text of the same state.
     */
    public MessageState messageState;

    /** Shows a message; when it is dismissed, onHide runs, then the screen closes if finish. */
    public void showMessage(String message, boolean finish, final Runnable onHide) {
        if (messageState == null) {
            messageState = new MessageState();
        }
        // A null onHide becomes the no-op action, so the wrapper below never runs null.
        final Runnable hide = onHide != null ? onHide : EMPTY_ACTION;
        // With finish true, onHide runs first and the screen closes afterwards, unless it is
        // already finishing.
        messageState.showMessageWithAction(message, finish ? () -> {
            hide.run();
            finishActivityIfAlive();
        } : hide);
    }

    /**
     * The handler is made here for the main looper; when a worker exists, the assignment is posted
     * to it so it is ordered with the other handler changes made on the worker.
     */
    public void initHandler() {
        final Handler h = new Handler(Looper.getMainLooper());
        if (AppWorker.getInstance() == null) {
            handler = h;
        } else {
            AppWorker.getInstance().postTask(new Runnable() {
                @Override
                public void run() {
                    handler = h;
                }
            });
        }
    }

    /**
     * Static, so one pending link is shared by all subscriptions; displayWithHeadersType sets it
     * just before showing the link error dialog.
     */
    public static MessageLink getPendingLink() {
        return pendingLink;
    }

    public static void setPendingLink(MessageLink link) {
        pendingLink = link;
    }

    public static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setFlags replaces any flags with a read grant for the uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The url data and the transparent flag go in as extras under these fixed keys, which the
     * started activity reads.
     */
    public static Intent createWebAppIntent(Context ctx, Class clazz, WebAppUrlData data) {
        Intent intent = new Intent(ctx, clazz);
        intent.putExtra("cylerel.activity.webapp.url.data", data);
        intent.putExtra("cylerel.activity.transparent", true);
        return intent;
    }

    @Override
    public void setHandlerAndInit(boolean set) {
        // With no worker, nothing is posted and only the parent part runs.
        final AppWorker w = AppWorker.getInstance();
        if (w != null) {
            // A new main-looper handler when set is true; null when false, which stops UI checks
            // being posted.
            final Handler h = (set) ? new Handler(Looper.getMainLooper()) : null;
            w.postTask(new Runnable() {
                public void run() {
                    handler = h;
                    // Runs in the same task as the assignment, so the check uses the new handler;
                    // with null it posts nothing.
                    scheduleCheckStates();
                }
            });
        }

        // The parent runs at once, before the worker task above.
        super.setHandlerAndInit(set);
    }

    @Override
    public void releaseHandler(Activity a) {
        // Runs a check on the calling thread before the handler goes away, so the screen sees the
        // current state one last time.
        checkStates2();

        AppWorker.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        // Clears whatever is current; because handler is nulled in the same task,
                        // no UI check follows this clearing.
                        currentState.clearCurrentState();
                    }
                }

                handler = null;
            }
        });

        super.releaseHandler(a);
    }

    public void onActivityBound(Activity a) { }
    public void onFragmentBound(ActivityFeatures af) { }

    public void onActivityUnbound(Activity a) { }
    public void onFragmentUnbound(ActivityFeatures af) { }

    @Override
    public final void bindActivity(Activity a) {
        // The hook runs before the check, so a subclass can set things up before the current state
        // is prepared and shown.
        onActivityBound(a);

        logState(".bind()->", currentState, a);
        // Now that an activity is bound, the current state is prepared and shown at once.
        checkStates2();
        onActivityShown(a);
    }

    @Override
    public final void bindFragment(ActivityFeatures af) {
        onFragmentBound(af);

        logState(".bind()->", currentState, af);
        // Same as bindActivity but without onActivityShown.
        checkStates2();
    }

    @Override
    public final void unbindActivity(Activity act) {
        logState(".unbind()->", boundState, act);

        // The bound state is stopped and reset, but it stays current, so binding a screen again
        // shows it anew (a dialog state then finds reattached set).
        releaseBoundState();
        onActivityUnbound(act);
    }

    @Override
    public final void unbindFragment(ActivityFeatures af) {
        logState(".unbind()->", boundState, af);

        // Same release as for an activity, followed by the fragment hook.
        releaseBoundState();
        onFragmentUnbound(af);
    }

    public void refreshWebApp() {
        // The web-app launcher is created on first use.
        getWebAppState().refresh();
    }

    public void openWebApp(Context ctx, String url, boolean ssoFlag, String title, AuthHeader h) {
        // No SSO type and no items, so the SSO choice in buildWebAppParams depends only on ssoFlag
        // and the global switch.
        startWebAppActivity(ctx, url, ssoFlag, title, h, null, null);
    }

    public void startWebAppActivity(Context ctx, String url, boolean ssoFlag, String title, AuthHeader h,
                                    RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, List items) {
        Intent intent = createSsoIntent(ctx, url, ssoFlag, title, h, ssoType, items);
        // In picture-in-picture mode the intent is marked as started from the video task.
        if (PictureInPictureUtils.isInPictureInPictureMode(ctx)) {
            intent.putExtra("cylerel.activity.video.extra_started_from_video_task", true);
        }
        ctx.startActivity(intent);
    }

    //Returns true if the link has been opened
    public final boolean display(String link, boolean forceFullscreen, String title) {
        // SSO requested and no auth header.
        return displayWithHeaders(link, forceFullscreen, title, true, null);
    }

    public final boolean displayWithHeaders(String link, boolean forceFullscreen, String title, boolean addSso, AuthHeader h) {
        // No SSO type and no tool context.
        return displayWithHeadersType(link, forceFullscreen, title, addSso, h, null, null);
    }

    /**
     * failureMessage starts as the localized error and each branch sets it to null on success;
     * false is returned when it stays set, with the error dialog shown only when an activity was
     * found.
     */
    public final boolean displayWithHeadersType(String link, boolean forceFullscreen, String title, boolean addSso,
                                                AuthHeader h, RestWebAppSsoParamsMgr.SSOTypeForWebApps fullSsoType,
                                                MobileTool.ToolContext tc) {
        //stays set while the link has not been opened
        String failureMessage = L10nUtils.getString(StringIds.openUrlError);

        // An empty link only logs and returns false, with no dialog.
        if (StringUtils.isNotEmpty(link)) {
            //Fall back to the top activity to show the following error messages
            Activity tmp = activity();
            // The top activity stands in when no screen is bound, so the error dialog still has an
            // owner.
            final Activity activity = tmp == null ? AppServices.getTopActivity() : tmp;

            if (activity != null) {
                try {
                    Uri uri = Uri.parse(link);
                    String scheme = uri.getScheme();

                    //no scheme: treat the link as a web address
                    if (StringUtils.isEmpty(scheme)) {
                        uri = Uri.parse("http://" + link);
                        scheme = uri.getScheme();
                    }

                    // Checked first, so a forced full-screen https or file link never reaches the
                    // branches below.
                    if (forceFullscreen && (LinkUtils.isHttpsUrl(scheme) || LinkUtils.isFileUrl(scheme))) {
                        startWebAppActivity(activity, link, addSso, title, h, fullSsoType, tc != null ? tc.getItems() : null);
                        failureMessage = null;
                    } else if (LinkUtils.isSsoScheme(scheme)) {
                        // Success only when the account navigator reports the SSO link as opened.
                        if (AccountNavigator.openSsoLink(activity, link, title)) {
                            failureMessage = null;
                        }
                    } else if (LinkUtils.isTwsUrl(scheme)) {
                        // The mobile tool returns an error message, or null on success; without a
                        // tool context, one is made that gives this subscription, no items and no
                        // title.
                        failureMessage = SystemNavigationUtils.openMobileToolUri(activity, uri, tc != null ? tc : new MobileTool.ToolContext() {
                            @Override
                            public List getItems() {
                                return null;
                            }

                            @Override
                            public StatefulSubscriptionActivity getSubscription() {
                                return StatefulSubscriptionActivity.this;
                            }

                            @Override
                            public String getTitle() {
                                return null;
                            }
                        });
                    } else if (LinkUtils.isAutoHelpUrl(link)) {
                        // Checks the whole link, not only its scheme, and opens the web app with
                        // no argument.
                        getWebAppState().open(null);
                        failureMessage = null;
                    } else if (LinkUtils.isTradingSettingsUrl(scheme)) {
                        openTradingSettings(activity, uri);
                        failureMessage = null;
                    } else {
                        //default url open
                        Intent i = createViewIntent(uri);
                        // With no app to handle the view intent, the failure is logged and the
                        // error dialog follows.
                        if (!BaseUIUtil.isIntentResolvable(i)) {
                            getLogger().err(String.format(".openUrl Failed to open URL %s since no appropriate application found.", link));
                        } else {
                            activity.startActivity(i);
                            failureMessage = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception from parsing or starting leaves the failure message set, so
                    // the error dialog still shows.
                    getLogger().err(".openUrl Failed to open URL:" + link, e);
                }

                if (failureMessage != null) {
                    // Saved in the static field so the error dialog can read the message and link.
                    pendingLink = new MessageLink(failureMessage, link);
                    //link error dialog
                    activity.showDialog(76);
                }
            } else {
                // Reached only when neither a bound nor a top activity exists; false is returned
                // and no dialog is shown.
                getLogger().log(".openUrl Failed to open url '" + link + "' due unbinded activity", true);
            }
        } else {
            getLogger().err(".openUrl Attempt to open empty link in browser!");
        }

        return failureMessage == null;
    }

    public final void openTradingSettings(Activity a, Uri uri) {
        final String URL_VAR_REQ_ID = "reqId";
        int reqId = 0;
        // For example "?reqId=5" starts the settings for a result with request code 5, while a
        // missing, zero, negative or non-numeric value such as "abc" starts it without one.
        String tmpStr = uri.getQueryParameter(URL_VAR_REQ_ID);
        if (StringUtils.isNotEmpty(tmpStr)) {
            try {
                reqId = Integer.parseInt(tmpStr);
            } catch (NumberFormatException e) {
                // A bad number is logged and reqId stays 0.
                getLogger().err(".openTradingSettingsLink" + e.getMessage(), e);
            }
        }
        if (reqId > 0) {
            // Both branches build the intent through the app router from the same uri.
            a.startActivityForResult(AppServices.getRouter().createIntent(a, uri), reqId);
        } else {
            a.startActivity(AppServices.getRouter().createIntent(a, uri));
        }
    }

    /**
     * Runs on the thread it is called on, normally the UI thread through checkStatesAction; only
     * the read of currentState is locked.
     */
    public final void checkStates2() {
        State tmp = null;
        synchronized (stateLock) {
            tmp  = currentState;
        }

        logState(".checkStates()->", tmp, null);

        //the current state differs from the bound one
        //or the bound state is busy and has to be bound again
        if (boundState != tmp || (boundState != null && boundState.isBusy())) {
            // Logs the state about to be released, before release nulls it.
            logState(".checkStates()=", boundState, null);

            //Current State has been changed. Unbind
            releaseBoundState();

            if (activity() != null) {
                // Released before the new state is bound, so the old dialog is dismissed before
                // the new one is built; onPrepare builds what onShow then shows.
                boundState = tmp;

                if (boundState != null) {
                    boundState.onPrepare();
                    boundState.onShow();
                }
            } else {
                // The current state is left as it is and will be bound when an activity is bound
                // and checks again.
                boundState = null;

                //no activity to show the state on
                logState("checkState() on unbinded activity: ", currentState, null);
            }
        }
    }

    /**
     * Posts the same Runnable each time; repeated posts run repeated checks, and a later one
     * changes nothing unless the state changed or is busy.
     */
    public void scheduleCheckStates() {
        Handler h = handler;
        if (h != null) {
            // With no handler, for example before a screen set one up or after releaseHandler, no
            // check is posted.
            h.post(checkStatesAction);
        }
    }

    private void runCheckStates() {
        // Runs the check on the main looper, to which checkStatesAction is posted.
        checkStates2();
    }

    private void finishActivityIfAlive() {
        Activity a = activity();
        // Skipped when no activity is bound or it is already finishing, so the screen is not
        // closed twice.
        if (a != null && !a.isFinishing()) {
            closeScreen(a);
        }
    }

    public final void releaseBoundState() {
        if (boundState != null) {
            // onStop comes before reset, so a dialog is dismissed while the state still holds it;
            // reset then drops it.
            boundState.onStop();
            boundState.reset();

            boundState = null;
        }
    }

    public final void logState(String msg, State st, Object owner) {
        // The log string is built only when extended logging is on.
        if (getLogger().extLogEnabled()) {
            StringBuilder res = new StringBuilder();
            if (owner != null) {
                // The owner is written with its class name and its own toString in parentheses.
                res.append(owner.getClass().getName()).append("(").append(owner).append(")->");
            }

            getLogger().log(res.append(msg).append((st != null) ? st.getStateName() : "null").toString());
        }
    }

    public static void doNothing() { }

    public final Intent createSsoIntent(Context ctx, String url, boolean ssoFlag,
                                        String title, AuthHeader h, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, List items) {
        // The router's default class is used unless the auth header names an activity class of its
        // own.
        Class clazz = getDefaultActivityClass(items);
        if (h != null) {
            Class tmp = h.getActivityClass();
            if (tmp != null) {
                clazz = tmp;
            }
        }

        // The SSO decision and the SSO type are made in buildWebAppParams.
        WebAppUrlData wd = buildWebAppParams(url, h, ssoType, items, title, ssoFlag);

        return createWebAppIntent(ctx, clazz, wd);
    }

    public WebAppUrlData buildWebAppParams(String url, AuthHeader h, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType,
                                           List items, String title, boolean ssoFlag) {
        // For example ssoFlag true with a non-empty items list gives no SSO; SSO also stays off
        // whenever it is disabled globally.
        boolean useSso = ssoFlag && CollectionUtils.isEmpty(items) && !ControlFlags.isSsoDisabled();
        WebAppUrlData data = new WebAppUrlData().authHeader(h).url(url).sso(useSso).items(items).title(title);
        // A named SSO type goes in by its enum name; otherwise the data is marked to use the
        // default type.
        if (ssoType != null) {
            data.ssoType(ssoType.name());
        } else {
            data.defaultSsoType(true);
        }
        return data;
    }

    public void closeScreen(Activity a) {
        // In single-fragment mode the given activity finishes; otherwise the bound activity, which
        // must be a BackStackController, pops its back stack.
        if (FragmentMode.isSingleFragmentMode()) {
            a.finish();
        } else {
            ((BackStackController) activity()).popBackStack();
        }
    }

    public Class getDefaultActivityClass(List items) {
        // Ignores items here and returns the router's default web-app class.
        return AppServices.getRouter().getDefaultClass();
    }

    public void requestLink(String linkStr, String urlStr, LinksUtils.LoggingUrlCallback callback) {
        final String fStr = urlStr;
        final LinksUtils.LoggingUrlCallback fCb = callback;
        final String fType = linkStr;

        // The cached link map is checked first; a hit answers at once with no request.
        Map m = LinksManager.getLinksStore().getLinkMap();
        LinkItem item = LinksManager.getLinkItem(fType, m);

        if (item != null) {
            // A direct cached item returns its url; any other cached item returns its error
            // through onError.
            if (item.isDirect()) {
                fCb.onUrl(item.getUrl());
            } else {
                fCb.onError(item.getError());
            }
        } else {
            // A new progress state for each request, so canceling it affects only this request.
            final ProgressFlagState waitState = new ProgressFlagState();

            // The progress becomes current before the request is sent, so the wait is shown while
            // the links load.
            waitState.startAction();
            LinksCallback cb = new LinksCallback() {
                @Override
                public void onLinks(Map linkMap) {
                    // Read before the clear is posted; true means the user canceled the progress,
                    // and the answer is then dropped.
                    boolean isDone = waitState.isProgressDone();

                    //if the progress has been canceled - ignore the result
                    clearStateAsync(waitState);
                    if (!isDone) {
                        LinkItem li = LinksManager.getLinkItem(fType, linkMap);
                        if (li != null) {
                            fCb.onUrl(li.getUrl());
                        } else {
                            // When the response lacks this type, the caller's fallback urlStr is
                            // returned and the miss is logged.
                            fCb.onUrl(fStr);
                            getLogger().err(".requestLink Could not fetch link of type: " +
                                            fType + ". Got empty link in response");
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Same cancel check as onLinks, made before the progress is cleared.
                    boolean isDone = waitState.isProgressDone();

                    //if the progress has been canceled - ignore the result
                    clearStateAsync(waitState);
                    getLogger().err(".requestLink Could not fetch link of type: " + fType + ". Reason: " + error);

                    if (!isDone) {
                        // A failed request gives the fallback url through onUrl, not an error
                        // through onError.
                        fCb.onUrl(fStr);
                    }
                }
            };

            // The response handler calls back into cb, which clears the progress in either case.
            Control.getInstance().sendMessage(LinkRequests.forType(fType), new LinkResponseHandler(cb));
        }
    }

    //Show message on UI thread - accessible from worker thread
    public void showToastOnUi(final String msg) {
        // The activity is read on the calling thread; with none bound the toast is dropped.
        final Activity a = activity();
        if (a != null) {
            a.runOnUiThread(() -> showToast(a, msg));
        }
    }

    public static void showToast(Activity a, String msg) {
        // Always a long toast.
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }

    public class ProgressFlagState extends ProgressState {
        /**
         * Set when the user cancels the progress; requestLink reads it to drop late answers.
         */
        public boolean progressDone;

        public ProgressFlagState() {
            super(true);

            //Canceling the progress marks it as done and clears the state
            setAction(new Runnable() {
                @Override
                public void run() {
                    // Set before the clear is posted, so a response that arrives afterwards sees
                    // the request as canceled.
                    progressDone = true;
                    clearStateAsync(ProgressFlagState.this);
                }
            });
        }

        public boolean isProgressDone() {
            return progressDone;
        }

        @Override
        public void onRun() {
            // Reset on the worker when the state becomes current, so a reused instance starts out
            // as not canceled.
            progressDone = false;
        }
    }

    public void postToUi(Runnable r) {
        // Same as runOnMainThread; kept for callers that use this name.
        runOnMainThread(r);
    }

    public abstract class TooltipDialogState extends MessageState {
        /**
         * Created in createDialog when a tooltip is wanted instead of a dialog; reset drops it.
         */
        public Tooltip tooltip;
        public LinkInfo linkInfo;
        public util.ErrorInfo error;

        public util.ErrorInfo getError() {
            return error;
        }

        public void setError(util.ErrorInfo error) {
            this.error = error;
        }

        public void showError(String message) {
            showMessage(message);
        }

        /** Shows the error; then runs when it is dismissed. */
        public void showError(String message, Runnable then) {
            showMessageWithAction(message, then);
        }

        public LinkInfo getLinkInfo() {
            return linkInfo;
        }

        public void setLinkInfo(LinkInfo info) {
            // Stored in its wrapped form, so getLinkInfo returns the HTML version for tracked
            // links.
            linkInfo = wrapLinkText(info);
        }

        /**
         * A link is tracked when its type matches either the contract-details or the price-panel
         * link type.
         */
        public final boolean isTrackedLink(LinkInfo linkInfo) {
            return (linkInfo != null) &&
                    ((linkInfo.getType() == ContractDetails.linkType.getType()) ||
                            (linkInfo.getType() == PricePanel.linkType.getType()));
        }

        public final LinkInfo wrapLinkText(LinkInfo linkInfo) {
            // The type is read before anything else, so the argument must be non-null.
            int oldType = linkInfo.getType();

            if (isTrackedLink(linkInfo)) {
                String url = SharedPersistentStorage.getInstance().getMiscUrlsRaw();
                if (StringUtils.isNotEmpty(url)) {
                    // The stored url becomes an HTML anchor around the localized link text, and
                    // newlines become <br/>; title and subtitle carry over, and the new item uses
                    // the stored url with the old type.
                    String text = ContractStrings.format(ContractStrings.LINK_TEXT, "<a href=\"" + url + "\">", "</a>")
                            .replaceAll("\n", "<br/>");
                    return new ContractDetails(oldType, "<html>" + text + "</html>", linkInfo.getTitle(), linkInfo.getSubtitle(), url);
                }
            }

            // Untracked links, and tracked ones with no stored url, come back unchanged.
            return linkInfo;
        }

        @Override
        public void reset() {
            // Dropped before the parent reset, which then records reattached from the dialog and
            // drops it.
            tooltip = null;

            super.reset();
        }

        public abstract boolean showInStartupMode(AppStartupParamsMgr.StartupMode sm);

        //Dialog is ready to be shown
        @Override
        public void onShow() {
            // With a startup mode set, the subclass decides: true means it handled the state and
            // nothing else is shown; with no startup mode, a tooltip, if one was made, replaces
            // the dialog.
            AppStartupParamsMgr.StartupMode sm = AppStartupParamsMgr.getStartupMode();
            if (sm != null) {
                if (showInStartupMode(sm)) return;
            } else if (tooltip != null) {
                showTooltip(tooltip);
                return;
            }

            // Shows the dialog built by onPrepare, if any.
            super.onShow();
        }

        public abstract void showTooltip(Tooltip tt);

        @Override
        public void onStop() {
            // The tooltip is hidden first, then the parent dismisses the dialog.
            if (tooltip != null) {
                tooltip.hide();
            }

            //stop dialog
            super.onStop();
        }

        public abstract Tooltip createTooltip();

        /** The dialog of a tracked link during a paper logon. */
        @Override
        public abstract Dialog createDialog(Activity a);

        @Override
        public Dialog createDialog() {
            //no dialogs when we got startup intent. it will be closed
            if (ControlFlags.isStartupHandled() && AppStartupParamsMgr.getStartupMode() != null) {
                // Returning null here means the state shows no dialog while a startup intent is
                // being handled.
                return null;
            }

            // When a tooltip is wanted, none is built as a dialog, so onPrepare leaves dialog null
            // and onShow shows the tooltip.
            if (PricePanel.shouldShowTooltip(getLinkInfo())) {
                tooltip = createTooltip();

                return null;
            } else {
                // The parent needs a bound activity and a non-empty message, and calls the
                // three-argument createDialog below.
                return super.createDialog();
            }
        }

        @Override
        public Dialog createDialog(Activity a, String msg, Runnable action) {
            LinkInfo li = getLinkInfo();
            // A tracked link during a paper logon gets the subclass's own dialog instead of the
            // text dialog.
            if (isTrackedLink(li) && LogonStateUtils.isPaperLogon(PersistentConfig.instance.getPaperTradingLogonState())) {
                return createDialog(a);
            } else {
                Dialog dlg = super.createDialog(a, msg, action);
                //LinkInfo contain link and its representation
                if (li != null && StringUtils.isNotEmpty(li.getUrl())) {
                    // The text dialog is expected to be a BaseTwsDialog whose message view is a
                    // LinkTextView.
                    LinkTextView ltv = (LinkTextView)((BaseTwsDialog) dlg).getContentView().findViewById(ViewIds.messageText);

                    // Mask 0 turns off automatic linking, so only the anchors in the HTML become
                    // links, and LinkMovementMethod makes them clickable.
                    ltv.setAutoLinkMask(0);
                    ltv.setMovementMethod(LinkMovementMethod.getInstance());

                    //Set text to build and process link in
                    ltv.setText(BaseUIUtil.fromHtml(li.getText()), TextView.BufferType.SPANNABLE);
                    // Clicking a link cancels the dialog and then checks the login with the link's
                    // url.
                    ltv.linkClickCallback(() -> dismissAndSave(dlg, li), true);
                }

                return dlg;
            }
        }

        private void dismissAndSave(Dialog dlg, LinkInfo linkInfo) {
            // cancel runs the dialog's cancel listener, so the message action runs as it would on
            // a plain cancel.
            dlg.cancel();
            BaseClient.getInstance().checkLogin(linkInfo.getUrl(), false);
        }
    }

    public final class FlaggedDialogState extends ProgressState {
        /**
         * Same as ProgressState except for the window flags set on its dialog.
         */
        public FlaggedDialogState(boolean setCancel, Runnable onCancel) {
            super(setCancel, onCancel);
        }

        @Override
        public Dialog createDialog() {
            Dialog d = super.createDialog();
            if (d != null) {
                // The progress window takes no focus and no touches, and touches outside it reach
                // the windows behind, so the screen beneath stays usable while it shows.
                d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }

            return d;
        }
    }
}
