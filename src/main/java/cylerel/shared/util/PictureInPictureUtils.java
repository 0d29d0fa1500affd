/*
 * Picture-in-picture helpers. Support needs both the system PiP feature and the enabled
 * DeviceUtils2 flag. pipActive is a static flag that callers set and read. Task operations search
 * ActivityManager.getAppTasks and match each task's base activity by whether its short component
 * string contains a class name, then finish or raise the first match. findAppTask returns null
 * when PiP is unsupported, so in that case every task operation does nothing.
 */
package cylerel.shared.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import cylerel.shared.ui.table.RowFilter;

import app.broker.AppServices;

import utils.DeviceUtils2;

public abstract class PictureInPictureUtils {
    public static final DeviceUtils2 videoPipLog = new DeviceUtils2("Video PIP");
    public static boolean pipActive;

    public static boolean isPictureInPictureSupported() {
        return AppServices.getPlatformStore().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                videoPipLog.isEnabled(true);
    }

    public static boolean isCurrentActivity(Context activityContext) {
        // An exact class-name match, so a subclass of the router's activity class does not count.
        return AppServices.getRouter().getActivityClass().getName().equals(activityContext.getClass().getName());
    }

    /** The context is an activity shown in picture-in-picture mode. */
    public static boolean isInPictureInPictureMode(Context context) {
        // Any context that is not an Activity gives false.
        return context instanceof android.app.Activity && ((android.app.Activity) context).isInPictureInPictureMode();
    }

    public static boolean isPipActive() {
        return pipActive;
    }

    public static void finishTasksOf(final Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new RowFilter() {
            public boolean matches(ActivityManager.AppTask appTask) {
                ComponentName baseActivity = appTask.getTaskInfo().baseActivity;
                // A substring match: a class named com.x.Main also matches a base activity
                // com.x.MainActivity.
                return baseActivity != null && baseActivity.toShortString().contains(activityClass.getName());
            }

            @Override
            public boolean accept(Object appTask) {
                return matches((ActivityManager.AppTask) appTask);
            }
        });

        if (appTask != null) {
            // Only the first matching task is finished and removed.
            appTask.finishAndRemoveTask();
        }

    }

    public static boolean isTaskOfCurrentActivity(ActivityManager.AppTask appTask) {
        ComponentName baseActivity = appTask.getTaskInfo().baseActivity;
        return baseActivity != null && baseActivity.toShortString().contains(AppServices.getRouter().getActivityClass().getName());
    }

    public static ActivityManager.AppTask findAppTask(RowFilter acceptFilter) {
        if (!isPictureInPictureSupported()) {
            return null;
        }

        ActivityManager am = (ActivityManager) AppServices.getPlatformStore().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        ActivityManager.AppTask foundTask = null;
        // Returns the first accepted task in getAppTasks order, or null if none matches.
        for (int i = 0; i < appTasks.size(); i++) {
            ActivityManager.AppTask appTask = appTasks.get(i);
            if (acceptFilter.accept(appTask)) {
                foundTask = appTask;
                break;
            }
        }
        return foundTask;
    }

    public static void moveOtherTaskToFront(final Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new RowFilter() {
            public boolean matches(ActivityManager.AppTask appTask) {
                ComponentName baseActivity = appTask.getTaskInfo().baseActivity;
                // Selects any task whose base activity does not contain the name; tasks with no
                // base activity are skipped.
                return baseActivity != null && !baseActivity.toShortString().contains(activityClass.getName());
            }

            @Override
            public boolean accept(Object appTask) {
                return matches((ActivityManager.AppTask) appTask);
            }
        });
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    public static void bringCurrentTaskToFront() {
        ActivityManager.AppTask appTask = findAppTask(appTask1 -> isTaskOfCurrentActivity((ActivityManager.AppTask) appTask1));
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    public static void setPipActive(boolean pipActive) {
        PictureInPictureUtils.pipActive = pipActive;
    }

}
