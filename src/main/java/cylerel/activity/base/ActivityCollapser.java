package cylerel.activity.base;

import android.app.Activity;
import android.content.Intent;

import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuHandler;
import cylerel.shared.activity.base.ActivityUpgradeCallback;

import app.broker.AppServices;

import app.login.LoginSubscription;

import util.StringUtils;

import utils.LogUtils;
import utils.OrderPredicate;

/**
 * Collapses (finishes) activities until a target activity is reached, then runs the callback.
 */
public class ActivityCollapser {
    /**
     * Activity result data to be passed to the activity the collapse stops at.
     */
    public static class CollapseResult {
        public final Intent data;
        public final int resultCode;
        public final int requestCode;

        /**
         * Argument order is data, requestCode, resultCode, which differs from the field order.
         */
        public CollapseResult(Intent data, int requestCode, int result) {
            this.data = data;
            this.resultCode = result;
            this.requestCode = requestCode;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    /**
     * Single shared instance. At most one collapse is pending at a time, and each new collapse
     * clears the previous one.
     */
    public static ActivityCollapser instance = new ActivityCollapser();

    public ActivityUpgradeCallback doneCallback;
    /**
     * Result data passed to the target activity once it is reached.
     */
    public CollapseResult collapseData;
    /**
     * Condition the target activity has to match.
     */
    public OrderPredicate collapseTarget;

    /**
     * Finishes activities until an activity of the given class is reached.
     *
     * @param activity
     * @param target
     */
    public void collapseToActivity(Activity activity, Class target) {
        collapseInternal(activity, target, null, null, null);
    }

    /**
     * Callback is executed when returning to the target activity.
     */
    public void collapseToActivityWithCallback(Activity activity, Class target, ActivityUpgradeCallback callback) {
        collapseInternal(activity, target, callback, null, null);
    }
    /**
     * Sets collapse data to be passed to the target activity.
     */
    public void collapseToActivityWithData(Activity activity, Class target, ActivityUpgradeCallback callback, CollapseResult data) {
        collapseInternal(activity, target, callback, data, null);
    }

    /**
     * One of target or targetCriteria must be non-null. A target class takes precedence and needs
     * exact class equality, so subclasses do not match.
     */
    public final void collapseInternal(Activity activity, Class target, ActivityUpgradeCallback callback, CollapseResult data, OrderPredicate targetCriteria) {
        // reset any previous collapse
        clearState();
        OrderPredicate collapseCondition = new OrderPredicate() {
            @Override
            public boolean accept(Object param) {
                return target != null ? param.getClass().equals(target) : targetCriteria.accept(param) ;
            }

            @Override
            public String toString() {
                return "CollapseToActivity:" + String.valueOf(target) + " targetCriteria:" + String.valueOf(targetCriteria);
            }
        };
        LogUtils.logWithFlag(collapseCondition.toString(), true);
        // If the starting activity already matches, nothing is finished and no state is kept. The
        // callback runs at once.
        if (collapseCondition.accept(activity)) {
            LogUtils.logWithFlag(collapseCondition +" click ignored due to already collapsed", true);
            if (callback != null) {
                runDoneCallback(callback, activity);
            }
            return;
        }

        doneCallback = callback;
        this.collapseTarget = collapseCondition;

        this.collapseData = data;
        if (null != collapseData) {
            // The result is set on the activity being finished so that it reaches the activity
            // below it.
            activity.setResult(collapseData.getResultCode(), this.collapseData.getData());
        }
        // The Login activity is never finished here, but the pending collapse state stays set.
        if (isInstanceOfClass(activity, LoginSubscription.getLoginActivityClass())) {
            //explicit check to ignore Login activity
            LogUtils.logError("Attempt to collapse Login Activity!!!");
        } else {
            activity.finish();
        }
    }

    /**
     * Runs the callback and skips subscribing if its target is not reached.
     * @param activity
     */
    public final void runDoneCallback(ActivityUpgradeCallback callback, Activity activity) {
        // canUpgrade decides whether the final target was reached. When it was not, a BaseActivity
        // skips its next subscribe.
        boolean targetReached = callback.canUpgrade(activity);
        callback.onUpgradeStateChanged(activity, targetReached);
        ignoreSubscribeUntilTarget(activity, targetReached);
    }

    /**
     * Skips subscribing of the activity while the target is not reached.
     * @see BaseActivity#ignoreSubscribeRequest()
     * @param activity
     * @param targetReached
     */
    public static void ignoreSubscribeUntilTarget(Activity activity, boolean targetReached) {
        if (!targetReached && (activity instanceof BaseActivity)) {
            LogUtils.logWithFlag("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity)activity).ignoreSubscribeRequest();
        }
    }

    public static Intent createRootIntent(Activity activity) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        intent.putExtra("cylerel.root.fragment", AppServices.getRouter().startDestinationClass());
        return intent;
    }

    /**
     * Finishes activities until one matches the predicate.
     * @param activity
     * @param predicate
     */
    public void collapseToCriteria(Activity activity, OrderPredicate predicate, ActivityUpgradeCallback callback) {
        collapseInternal(activity, null, callback, null, predicate);
    }

    public void collapseToNavigationRoot(final Activity activity, ActivityUpgradeCallback onDone) {
        collapseInternal(activity, null, onDone, null, new OrderPredicate() {
            @Override
            public boolean accept(Object item) {
                return NavMenuHandler.isNavigationRootActivity(item);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    /**
     * Checks a created activity against the pending collapse.
     * @param activity
     * @return true if the activity has to be finished to continue collapsing
     */
    public boolean tryCollapse(Activity activity) {
        // Runs for each created activity while a collapse is pending. Activities restored from
        // saved state are not checked. The collapse stops at the first activity accepted by the
        // target predicate or by doneCallback.canUpgrade.
        boolean collapsed = false;
        boolean collapseMode = collapseTarget != null;
        if (collapseMode && activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            if (baseActivity.states().isInSavedState()) {
                LogUtils.logWithFlag("activity in saved state - ignore collapsing checks " + activity, true);
                collapseMode = false;
            }
        }
        boolean targetReached = collapseMode && collapseTarget.accept(activity);
        boolean doneTargetReached = doneCallback != null && doneCallback.canUpgrade(activity);
        collapsed = collapseMode && (targetReached || doneTargetReached);
        // Reaching Login without a match drops the collapse and opens the root container instead.
        // Returning false keeps Login alive.
        if (collapseMode && !collapsed && StringUtils.equalObjects(LoginSubscription.getLoginActivityClass(), (activity.getClass()))) {
            LogUtils.logError("Attempt to collapse Login Activity!!! collapseTo:" + collapseTarget +" onDone:" + doneCallback + " data:"+ collapseData + "\n" + "Falling back to watchlist");
            //fall back to watchlist
            clearState();
            Intent intent = createRootIntent(activity);
            intent.putExtra("open_in_root", true);
            activity.startActivity(intent);
            collapseMode = false;
        }

        if (collapseMode && collapsed) {
            if (doneCallback != null) {
                runDoneCallback(doneCallback, activity);
            }
            if (collapseData != null) {
                if (activity instanceof BaseActivity) {
                    //for base activity wait until it passed the create state
                    BaseActivity baseActivity = (BaseActivity) activity;
                    // The data and target are kept, so a later tryCollapse call can pass the
                    // result once the activity is created.
                    if (!baseActivity.states().isCreated()) {
                        LogUtils.logWithFlag("activity not yet passed create state - leave collapse data: " + activity, true);
                    } else {
                        ((BaseActivity)activity).passActivityResult(collapseData);
                        clearState();
                    }
                } else {
                    LogUtils.logError("Failed to pass result data to non base activity:"+ activity);
                    clearState();
                }
            } else {
                clearState();
            }
        }
        //finish current activity if in collapse mode and the target is not yet reached
        return collapseMode && !collapsed;
    }


    public boolean hasPendingCollapse() {
        return collapseTarget != null;
    }

    public final void clearState() {
        doneCallback = null;
        collapseData = null;
        collapseTarget = null;
    }

    /**
     * Compares the exact class name: an <code>activity</code> derived from <code>clazz</code> does not match.
     * @param activity
     * @param clazz
     * @return
     */
    public static boolean isInstanceOfClass(Activity activity, Class clazz) {
        return isActivityClassNamed(activity, (clazz == null ? null : clazz.getName()));
    }

    /**
     * @param activity
     * @param clazzName
     * @return
     */
    public static boolean isActivityClassNamed(Activity activity, String clazzName) {
        // A null activity never matches. The match is by exact class name.
        return (null != activity) && (StringUtils.equalStrings(activity.getClass().getName(), clazzName));
    }

    public static ActivityCollapser getInstance() {
        return instance;
    }
}
